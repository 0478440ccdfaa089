/*
 * Builds the terminal master-configuration menu and its dialogs on the shared Lanterna GUI,
 * routing each button to a call on IRCGPTBotMain or the static UsageTracker. The menu runs on its
 * own thread and blocks in addWindowAndWait. Most button handlers pass their work to
 * offInputThread, so a handler that opens a dialog and waits on it does not hold the thread that
 * ran the button action. Pricing updates take two steps: previewPrices returns a token, and only
 * the Apply button in the preview window passes that token to applyPrices. The status label is
 * shared by the menu and the preview flow, and its text also records whether Apply succeeded.
 */
package org.brivetia;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.BasicWindow;
import com.googlecode.lanterna.gui2.Button;
import com.googlecode.lanterna.gui2.CheckBox;
import com.googlecode.lanterna.gui2.Label;
import com.googlecode.lanterna.gui2.Panel;
import com.googlecode.lanterna.gui2.TextBox;
import com.googlecode.lanterna.gui2.Window;
import com.googlecode.lanterna.gui2.dialogs.MessageDialog;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogButton;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class TerminalMasterConfig {
    /**
     * Returns at once: the window is built and shown on a new named thread, because
     * addWindowAndWait blocks until the window is closed.
     */
    static void show(IRCGPTBotMain main) {
        new Thread(() -> {
            BasicWindow window = new BasicWindow("Master Configuration");
            window.setHints(Arrays.asList(Window.Hint.CENTERED));
            Panel panel = new Panel();
            Label status = new Label("Pricing updates require a preview and confirmation.");
            panel.addComponent(status);
            // Unlike the other buttons, editOpenAiKey is bound directly and runs on whatever
            // thread delivers the button action.
            panel.addComponent(new Button("Replace OpenAI Key", main::editOpenAiKey));
            panel.addComponent(new Button("Web Interface Settings", () -> offInputThread(() -> editApiSettings(main))));
            panel.addComponent(new Button("API URL Overrides", () -> offInputThread(() -> editApiUrls(main))));
            panel.addComponent(new Button("Pricing Status", () -> offInputThread(() -> {
                // toString(2) pretty-prints with two-space indentation; a failure to read
                // pricing.json is logged and its message is shown in place of the status.
                try { MessageDialog.showMessageDialog(main.gui, "Pricing Status", IRCGPTBotMain.usageTracker.pricingStatus().toString(2), MessageDialogButton.OK); }
                catch (IOException | RuntimeException ex) {
                    IRCGPTBotMain.log(ex);
                    MessageDialog.showMessageDialog(main.gui, "Pricing Status", ex.getMessage(), MessageDialogButton.OK);
                }
            })));
            panel.addComponent(new Button("Fetch Pricing Update", () -> offInputThread(() -> {
                // Set before the fetch starts; the startsWith("Fetching") check after the preview
                // window closes relies on this exact prefix.
                status.setText("Fetching official pricing; please wait...");
                try {
                    // The fetched table is only checked and compared with pricing.json here;
                    // nothing is written until Apply, and the returned copy holds the token that
                    // Apply must send back.
                    JSONObject preview = IRCGPTBotMain.usageTracker.previewPrices(OpenAIPriceUpdater.fetch());
                    BasicWindow previewWindow = new BasicWindow("Pricing Preview (USD per million tokens)");
                    previewWindow.setHints(Arrays.asList(Window.Hint.CENTERED));
                    Panel contents = new Panel();
                    contents.addComponent(new Label("Review before applying. Custom endpoint rates are preserved."));
                    // Shows the whole preview JSON (changes, skipped models, model count, expiry
                    // and token) read-only in a 65 by 14 box.
                    contents.addComponent(new TextBox(new TerminalSize(65, 14), preview.toString(2), TextBox.Style.MULTI_LINE).setReadOnly(true));
                    contents.addComponent(new Button("Apply", () -> offInputThread(() -> {
                        try {
                            // applyPrices throws if this token was replaced by a newer preview, is
                            // more than ten minutes old, or pricing.json changed since the
                            // preview. The error is then shown and the preview window stays open
                            // so the user can still cancel.
                            JSONObject result = IRCGPTBotMain.usageTracker.applyPrices(preview.getString("token"));
                            status.setText("Updated " + result.getInt("updated") + " model prices.");
                            previewWindow.close();
                        } catch (IOException | RuntimeException ex) {
                            IRCGPTBotMain.log(ex);
                            MessageDialog.showMessageDialog(main.gui, "Pricing Update", ex.getMessage(), MessageDialogButton.OK);
                        }
                    })));
                    contents.addComponent(new Button("Cancel", previewWindow::close));
                    previewWindow.setComponent(contents);
                    // Blocks this worker thread until a successful Apply or Cancel closes the
                    // preview window.
                    main.gui.addWindowAndWait(previewWindow);
                    // If the prefix is still there, Apply never succeeded (Cancel, or only failed
                    // attempts), because a successful Apply replaces the text with the update
                    // count.
                    if (status.getText().startsWith("Fetching")) status.setText("Pricing preview closed without applying.");
                } catch (IOException | RuntimeException ex) {
                    IRCGPTBotMain.log(ex);
                    // Covers failures of the fetch itself and of previewPrices' checks (non-USD
                    // currency, model count outside 1 to 100, an invalid price entry).
                    status.setText("Pricing update failed.");
                    MessageDialog.showMessageDialog(main.gui, "Pricing Update", ex.getMessage(), MessageDialogButton.OK);
                }
            })));
            // Shows totals summed over every bot, plus trackingError when the last usage write
            // failed.
            panel.addComponent(new Button("Usage Totals", () -> offInputThread(() -> MessageDialog.showMessageDialog(main.gui, "Historical Usage", IRCGPTBotMain.usageTracker.totals().toString(2), MessageDialogButton.OK))));
            panel.addComponent(new Button("Close", window::close));
            window.setComponent(panel);
            main.gui.addWindowAndWait(window);
        }, "Terminal master configuration").start();
    }

    /**
     * Shows one prefilled text box for each key in BotEditorOptions.API_URL_FIELDS. On Save it
     * sends every field's current text, blanks included, to main.updateApiUrls. It blocks its
     * caller until the window closes, which is why show calls it through offInputThread.
     */
    static void editApiUrls(IRCGPTBotMain main) {
        BasicWindow window = new BasicWindow("Shared API URL Overrides");
        window.setHints(Arrays.asList(Window.Hint.CENTERED));
        Panel panel = new Panel();
        panel.addComponent(new Label("Defaults for bots without their own overrides. Blank restores defaults."));
        panel.addComponent(new Label("Changes also apply to existing bots inheriting these URLs."));
        panel.addComponent(new Label("Use trusted URLs only: API requests include your OpenAI key."));
        // LinkedHashMap keeps the API_URL_FIELDS order, so the saved JSON is filled in the same
        // order as the boxes.
        Map<String, TextBox> fields = new LinkedHashMap<>();
        JSONObject urls = BotEditorOptions.apiUrls(IRCGPTBotMain.settings);
        for (String key : BotEditorOptions.API_URL_FIELDS) {
            panel.addComponent(new Label(key + ("completionsApiUrl".equals(key) ? " (legacy fallback)" : "")));
            // getString throws JSONException if apiUrls lacks any listed key, which aborts the
            // dialog before it is shown.
            TextBox field = new TextBox(new TerminalSize(60, 1), urls.getString(key));
            fields.put(key, field);
            panel.addComponent(field);
        }
        panel.addComponent(new Button("Save", () -> offInputThread(() -> {
            try {
                JSONObject values = new JSONObject();
                fields.forEach((key, field) -> values.put(key, field.getText()));
                // If the update throws, the window is not closed and the entered values remain for
                // correction.
                main.updateApiUrls(values);
                window.close();
            } catch (IOException | RuntimeException ex) {
                IRCGPTBotMain.log(ex);
                MessageDialog.showMessageDialog(main.gui, "API URL Overrides", ex.getMessage(), MessageDialogButton.OK);
            }
        })));
        panel.addComponent(new Button("Cancel", window::close));
        window.setComponent(panel);
        main.gui.addWindowAndWait(window);
    }

    /**
     * Reads apiServer (false when absent) and apiPort (6553 when absent) from the settings. The
     * password box always starts empty and shows '*' for each character typed.
     */
    private static void editApiSettings(IRCGPTBotMain main) {
        BasicWindow window = new BasicWindow("Web Interface Settings");
        window.setHints(Arrays.asList(Window.Hint.CENTERED));
        Panel panel = new Panel();
        CheckBox enabled = new CheckBox("Enable API server and web interface")
                .setChecked(IRCGPTBotMain.settings.optBoolean("apiServer", false));
        TextBox port = new TextBox(new TerminalSize(8, 1),
                String.valueOf(IRCGPTBotMain.settings.optInt("apiPort", 6553)))
                .setValidationPattern(Pattern.compile("[0-9]{0,5}"));
        TextBox password = new TextBox(new TerminalSize(38, 1)).setMask('*');
        panel.addComponent(enabled);
        panel.addComponent(new Label("API port"));
        panel.addComponent(port);
        panel.addComponent(new Label("API password (leave blank to keep the saved password)"));
        panel.addComponent(password);
        panel.addComponent(new Button("Save", () -> offInputThread(() -> {
            try {
                // The pattern also accepts empty text, which parseInt would reject with
                // NumberFormatException, so a readable message is raised first.
                if (port.getText().isEmpty()) throw new IllegalArgumentException("Enter an API port.");
                main.updateApiSettings(enabled.isChecked(), Integer.parseInt(port.getText()), password.getText());
                window.close();
            } catch (IOException | RuntimeException ex) {
                IRCGPTBotMain.log(ex);
                MessageDialog.showMessageDialog(main.gui, "Web Interface Settings", ex.getMessage(), MessageDialogButton.OK);
            }
        })));
        panel.addComponent(new Button("Cancel", window::close));
        window.setComponent(panel);
        main.gui.addWindowAndWait(window);
    }

    /**
     * Runs on a separate thread because launchWebInterface may open a dialog and wait on it.
     */
    static void openWebInterface(IRCGPTBotMain main) { offInputThread(() -> launchWebInterface(main)); }

    private static void launchWebInterface(IRCGPTBotMain main) {
        // When the server is not running, no browser is started and the dialog names the menu path
        // that enables it.
        if (!main.isApiServerRunning()) {
            MessageDialog.showMessageDialog(main.gui, "Open Web Interface", "The API server is not running. Enable it in F10: Master Config > Web Interface Settings.", MessageDialogButton.OK);
            return;
        }
        // The address is computed again for the error message if launching the browser fails.
        try { BrowserLauncher.open(main.webInterfaceAddress()); }
        catch (IOException | RuntimeException ex) {
            IRCGPTBotMain.log(ex);
            MessageDialog.showMessageDialog(main.gui, "Open Web Interface", "Unable to open browser at " + main.webInterfaceAddress() + ": " + ex.getMessage(), MessageDialogButton.OK);
        }
    }

    /**
     * Each call starts a new, untracked thread with a fixed name, so actions from repeated presses
     * can run at the same time.
     */
    private static void offInputThread(Runnable action) { new Thread(action, "Terminal master configuration action").start(); }
}
