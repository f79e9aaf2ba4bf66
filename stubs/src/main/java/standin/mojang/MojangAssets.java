/*
 * Stand-in for Mojang's files: a Minecraft client jar built in memory (a few block textures as
 * 16x16 PNGs with computed colours and patterns, block models and blockstates in the vanilla
 * layout, and version.json), and player skins (64x64 PNGs in the standard skin layout, coloured
 * from the texture hash).
 */
package standin.mojang;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class MojangAssets {
    /** name, colour, pattern: n noise, p planks, s bark, r log rings, c cobbles, g grass side. */
    private static final String[] TEXTURES = {"stone 7d7d7d n", "dirt 86603f n", "grass_block_top 9c9c9c n",
            "grass_block_side 86603f g", "bedrock 565656 c", "cobblestone 7a7a7a c", "oak_planks a2834f p",
            "oak_log 6b5433 s", "oak_log_top b1905a r", "glowstone d0a45c n", "sand dbcf9f n"};
    /** block, parent model, texture variables; grass_block has its own elements with a tinted top. */
    private static final String[] BLOCKS = {"stone cube_all all", "dirt cube_all all", "bedrock cube_all all",
            "cobblestone cube_all all", "oak_planks cube_all all", "glowstone cube_all all", "sand cube_all all",
            "oak_log cube_column end=oak_log_top side=oak_log",
            "grass_block - top=grass_block_top bottom=dirt side=grass_block_side"};
    private static final String[] SIDES = {"down", "up", "north", "south", "west", "east"};

    private MojangAssets() {}

    static byte[] clientJar(String version) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            put(zip, "version.json", "{\"id\":\"" + version + "\",\"name\":\"" + version + "\"}");
            for (String spec : TEXTURES) {
                String[] t = spec.split(" ");
                BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
                for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) {
                    image.setRGB(x, y, texel(t[0], Integer.parseInt(t[1], 16), t[2].charAt(0), x, y));
                }
                put(zip, "assets/minecraft/textures/block/" + t[0] + ".png", png(image));
            }
            put(zip, "assets/minecraft/models/block/cube.json", "{\"elements\":" + cube(false) + "}");
            put(zip, "assets/minecraft/models/block/cube_all.json", parent("all", "all"));
            put(zip, "assets/minecraft/models/block/cube_column.json", parent("end", "side"));
            for (String spec : BLOCKS) {
                String[] b = spec.split(" ");
                StringBuilder textures = new StringBuilder();
                for (int i = 2; i < b.length; i++) {
                    String[] pair = b[i].split("=");
                    textures.append(i > 2 ? "," : "").append('"').append(pair[0]).append("\":\"minecraft:block/")
                            .append(pair.length > 1 ? pair[1] : b[0]).append('"');
                }
                put(zip, "assets/minecraft/models/block/" + b[0] + ".json", b[1].equals("-")
                        ? "{\"textures\":{" + textures + "},\"elements\":" + cube(true) + "}"
                        : "{\"parent\":\"minecraft:block/" + b[1] + "\",\"textures\":{" + textures + "}}");
                String model = "{\"model\":\"minecraft:block/" + b[0] + "\"";
                put(zip, "assets/minecraft/blockstates/" + b[0] + ".json", b[0].equals("oak_log")
                        ? "{\"variants\":{\"axis=y\":" + model + "},\"axis=z\":" + model + ",\"x\":90},\"axis=x\":"
                                + model + ",\"x\":90,\"y\":90}}}"
                        : "{\"variants\":{\"\":" + model + "}}}");
            }
        }
        return bytes.toByteArray();
    }

    /** A full block whose faces use #down ... #east, or for grass #top (tinted), #bottom and #side. */
    private static String cube(boolean grass) {
        StringBuilder faces = new StringBuilder();
        for (String side : SIDES) {
            String texture = !grass ? side : side.equals("up") ? "top" : side.equals("down") ? "bottom" : "side";
            faces.append(faces.isEmpty() ? "" : ",").append('"').append(side).append("\":{\"texture\":\"#")
                    .append(texture).append(grass && side.equals("up") ? "\",\"tintindex\":0}" : "\"}");
        }
        return "[{\"from\":[0,0,0],\"to\":[16,16,16],\"faces\":{" + faces + "}}]";
    }

    /** A cube model whose top and bottom use #end and whose other sides use #side. */
    private static String parent(String end, String side) {
        StringBuilder textures = new StringBuilder("\"particle\":\"#" + side + "\"");
        for (String s : SIDES) textures.append(",\"").append(s).append("\":\"#").append(s.equals("up") || s.equals("down") ? end : side).append('"');
        return "{\"parent\":\"block/cube\",\"textures\":{" + textures + "}}";
    }

    private static int texel(String name, int colour, char pattern, int x, int y) {
        double noise = noise(name.hashCode(), x, y);
        double ring = Math.max(Math.abs(x - 7.5), Math.abs(y - 7.5));
        double shade = switch (pattern) {
            case 'p' -> y % 4 == 3 ? .7 : .9 + .15 * noise;
            case 's' -> (x % 4 == 1 ? .7 : .95) + .1 * noise;
            case 'r' -> ring > 7 ? .6 : ((int) ring % 2 == 0 ? .85 : 1) + .05 * noise;
            case 'c' -> (y % 5 == 0 || (x + y / 5 * 3) % 6 == 0 ? .6 : .9) + .2 * noise;
            default -> .8 + .4 * noise;
        };
        // Grass side: a green fringe of two or three rows over dirt.
        if (pattern == 'g' && y < 2 + (int) (noise * 2)) colour = 0x5d9b3a;
        return 0xFF000000 | scale(colour, shade);
    }

    /** Skin colours picked from the hash: skin, hair, eyes, shirt, trousers, shoes. */
    static byte[] skin(String hash) throws IOException {
        Random random = new Random(hash.hashCode());
        int[] skins = {0xf1c8a5, 0xd7a57e, 0xa66f4b, 0x6b4630};
        int[] colours = {skins[random.nextInt(skins.length)], scale(random.nextInt(0x1000000), .5),
                random.nextInt(0x1000000), random.nextInt(0x1000000), random.nextInt(0x1000000), scale(random.nextInt(0x1000000), .4)};
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) {
            int part = part(x, y);
            if (part >= 0) image.setRGB(x, y, 0xFF000000 | scale(colours[part], .9 + .1 * noise(hash.hashCode(), x, y)));
        }
        return png(image);
    }

    /**
     * The colour index at a skin pixel, -1 for the transparent overlay layer: head (0..31, 0..15),
     * right leg, body and right arm (y 16..31), left leg and left arm (y 48..63).
     */
    private static int part(int x, int y) {
        if (y < 16) {
            if (x >= 32) return -1;
            if (y < 8) return 1;
            // Front face (8..15): a fringe, eyes on row 12; the sides and back have hair above.
            if (x >= 8 && x < 16) return y == 8 ? 1 : y == 12 && (x == 10 || x == 13) ? 2 : 0;
            return y < (x >= 24 ? 14 : 11) ? 1 : 0;
        }
        boolean leg = y < 32 ? x < 16 : x >= 16 && x < 32;
        boolean arm = y < 32 ? x >= 40 && x < 56 : x >= 32 && x < 48;
        if (y >= 32 && y < 48 || !leg && !arm && (y >= 32 || x >= 40)) return -1;
        if (leg) return y % 16 >= 13 ? 5 : 4;
        return arm && y % 16 >= 8 ? 0 : 3;
    }

    private static double noise(int seed, int x, int y) {
        int h = (seed ^ x * 73_856_093 ^ y * 19_349_663) * 0x9E3779B1;
        return ((h ^ h >>> 15) & 0xFF) / 255.0;
    }

    private static int scale(int rgb, double shade) {
        int out = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            out |= (int) Math.clamp(((rgb >> shift) & 0xFF) * shade, 0, 255) << shift;
        }
        return out;
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        put(zip, name, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void put(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
        zip.closeEntry();
    }
}
