/*
 * Stand-in server: the Core stand-in's dialogs. Each player has at most one open dialog, shown on the
 * console; the console answers it and the answer runs only while the caller's check still holds.
 */
package standin.core.ui;

import Vystorm.vystorm_core.compat.dialog.DialogBody;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.compat.dialog.DialogInput;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;
import Vystorm.vystorm_core.compat.dialog.DialogResponse;
import Vystorm.vystorm_core.compat.dialog.Dialogs;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import standin.Log;

final class UiDialogs implements Dialogs {
    /** An open dialog: a confirm has yes, a prompt has text, a request has buttons; no closes it. */
    private record Open(String title, List<String> body, Runnable yes, Consumer<String> text, String initial,
                        DialogRequest request, Runnable no, Predicate<Player> valid) {}

    private final Map<UUID, Open> open = new HashMap<>();

    @Override
    public void confirm(Plugin plugin, Player player, String title, String message, Runnable yes, Runnable no,
                        Predicate<Player> valid) {
        show(player, new Open(CoreUi.text(title, player), List.of(CoreUi.text(message, player)), yes, null, null, null, no, valid));
    }

    @Override
    public void prompt(Plugin plugin, Player player, String title, String question, String initial,
                       Consumer<String> submit, Runnable cancel, Predicate<Player> valid) {
        show(player, new Open(CoreUi.text(title, player), List.of(CoreUi.text(question, player)), null, submit, initial, null, cancel, valid));
    }

    @Override
    public void open(Plugin plugin, Player player, DialogRequest request) {
        show(player, new Open(CoreUi.plain(request.title()), request.body().stream().map(DialogBody::text).map(CoreUi::plain).toList(),
                null, null, null, request, request.closed(), request.valid()));
    }

    private void show(Player player, Open dialog) {
        open.put(player.getUniqueId(), dialog);
        print(player, dialog);
    }

    private static void print(Player player, Open dialog) {
        String at = "[dialog " + player.getName() + "] ";
        Log.line(at + dialog.title);
        for (String body : dialog.body) for (String line : body.split("\n")) Log.line(at + line);
        if (dialog.yes != null) Log.line(at + "answer: yes | no");
        else if (dialog.text != null) Log.line(at + "answer: text TEXT (now \"" + dialog.initial + "\") | no");
        else {
            for (DialogInput input : dialog.request.inputs())
                Log.line(at + "input " + input.key() + " (" + CoreUi.plain(input.label()) + ", max " + input.maxLength() + ") = " + input.initial());
            for (int i = 0; i < dialog.request.buttons().size(); i++)
                Log.line(at + "button " + i + ": " + CoreUi.plain(dialog.request.buttons().get(i).label()));
            Log.line(at + "answer: button N [input=value ...] | no");
        }
    }

    void console(Player player, String[] words, String line) {
        String at = "[dialog " + player.getName() + "] ";
        Open dialog = open.get(player.getUniqueId());
        if (dialog == null) { Log.line(at + "no dialog open"); return; }
        if (words.length == 2) { print(player, dialog); return; }
        Runnable answer;
        if (words[2].equals("no")) answer = dialog.no;
        else if (words[2].equals("yes") && dialog.yes != null) answer = dialog.yes;
        else if (words[2].equals("text") && dialog.text != null) {
            String text = CoreUi.rest(line, 3);
            answer = () -> dialog.text.accept(text);
        } else if (words[2].equals("button") && dialog.request != null && words.length > 3) {
            List<DialogButton> buttons = dialog.request.buttons();
            int index;
            try { index = Integer.parseInt(words[3]); } catch (NumberFormatException e) { index = -1; }
            if (index < 0 || index >= buttons.size()) { Log.line(at + "no button " + words[3]); return; }
            Map<String, String> values = new LinkedHashMap<>();
            Map<String, Integer> limits = new HashMap<>();
            for (DialogInput input : dialog.request.inputs()) { values.put(input.key(), input.initial()); limits.put(input.key(), input.maxLength()); }
            for (int i = 4; i < words.length; i++) {
                String[] pair = words[i].split("=", 2);
                if (pair.length < 2 || !values.containsKey(pair[0])) { Log.line(at + "no input " + pair[0]); return; }
                if (pair[1].length() > limits.get(pair[0])) { Log.line(at + pair[0] + " is longer than " + limits.get(pair[0])); return; }
                values.put(pair[0], pair[1]);
            }
            DialogButton button = buttons.get(index);
            answer = () -> button.action().accept(player, new DialogResponse(values));
        } else { Log.line(at + "not an answer to this dialog: " + CoreUi.rest(line, 2)); return; }
        open.remove(player.getUniqueId());
        if (!dialog.valid.test(player)) { Log.line(at + "closed: no longer valid"); return; }
        Log.line(at + "closed");
        answer.run();
    }
}
