/*
 * Builds a terminal form for editing a running bot's settings or for configuring a new bot before
 * launch. The constructor creates one control per option, keyed by field name in three
 * insertion-ordered maps, and saves the resulting JSON as a snapshot. show() opens a menu window
 * whose buttons open section windows that reuse those same controls. When a section window closes,
 * its controls are detached so they can be added again later. Save or Launch rebuilds JSON from
 * the controls, validates it and passes it to a caller-supplied consumer; edit() and launch() run
 * all of this on a new thread so the caller is not blocked while addWindowAndWait waits.
 */
package org.brivetia;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.BasicWindow;
import com.googlecode.lanterna.gui2.Button;
import com.googlecode.lanterna.gui2.CheckBox;
import com.googlecode.lanterna.gui2.ComboBox;
import com.googlecode.lanterna.gui2.Component;
import com.googlecode.lanterna.gui2.Direction;
import com.googlecode.lanterna.gui2.GridLayout;
import com.googlecode.lanterna.gui2.Label;
import com.googlecode.lanterna.gui2.LinearLayout;
import com.googlecode.lanterna.gui2.MultiWindowTextGUI;
import com.googlecode.lanterna.gui2.Panel;
import com.googlecode.lanterna.gui2.TextBox;
import com.googlecode.lanterna.gui2.Window;
import com.googlecode.lanterna.gui2.dialogs.MessageDialog;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogButton;
import com.googlecode.lanterna.gui2.dialogs.TextInputDialogBuilder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class TerminalBotEditor {
  /**
   * Text, number, secret, model, preamble and list controls; state() uses these keys directly as
   * JSON field names.
   */
  final Map<String, TextBox> text = new LinkedHashMap<>();
  /**
   * Boolean options, the derived clear<Secret> flags and the reconnect flag, all serialized as
   * booleans by state().
   */
  final Map<String, CheckBox> checks = new LinkedHashMap<>();
  /**
   * One checkbox per GPTTools.ALL_TOOLS entry; only checked names reach the gptTools array.
   */
  final Map<String, CheckBox> tools = new LinkedHashMap<>();
  private final JSONObject options;
  private final boolean launching;
  /**
   * JSON string captured at the end of construction; Cancel compares it with the current state()
   * to detect edits.
   */
  private final String initialState;

  TerminalBotEditor(JSONObject options, String model, String preamble, boolean launching) {
    this.options = options;
    this.launching = launching;
    for (String field : BotEditorOptions.TEXT_FIELDS) {
      // getString throws if options lacks a text field, so the options object must supply every
      // entry of TEXT_FIELDS.
      text.put(field, new TextBox(new TerminalSize(38, 1), options.getString(field)));
    }
    for (String field : BotEditorOptions.NUMBER_FIELDS) {
      // Numbers are shown as text, e.g. 6667 becomes "6667", and are parsed back in state().
      text.put(field, new TextBox(new TerminalSize(12, 1), options.get(field).toString()));
    }
    for (String field : BotEditorOptions.BOOLEAN_FIELDS) {
      checks.put(field, new CheckBox(field).setChecked(options.getBoolean(field)));
    }
    for (String field : BotEditorOptions.SECRET_FIELDS) {
      // Secret boxes start empty and masked because the saved value is never loaded into them.
      text.put(field, new TextBox(new TerminalSize(38, 1)).setMask('*'));
      // A field such as "password" gives "clearPassword"; show() derives the same key to find this
      // checkbox.
      String clear = "clear" + Character.toUpperCase(field.charAt(0)) + field.substring(1);
      checks.put(clear, new CheckBox("Clear saved " + field));
    }
    text.put("model", new TextBox(new TerminalSize(38, 1), model));
    text.put("preamble", new TextBox(new TerminalSize(60, 12), preamble, TextBox.Style.MULTI_LINE));
    for (String field : new String[] { "ignore", "aliases", "botOps" }) {
      // Each list entry goes on its own line; state() splits the text back into an array.
      text.put(field, new TextBox(new TerminalSize(48, 8),
          String.join("\n", options.getJSONArray(field).toList().stream().map(Object::toString).toList()),
          TextBox.Style.MULTI_LINE));
    }
    for (String name : GPTTools.ALL_TOOLS) {
      tools.put(name, new CheckBox(name).setChecked(
          IRCGPTBotMain.inJSONArray(options.getJSONArray("gptTools"), name)));
    }
    // Reconnect does not come from options and always starts unchecked; it is still serialized
    // when launching, even though it is hidden then.
    checks.put("reconnect", new CheckBox("Reconnect after saving"));
    // Taken only after every control exists, so the snapshot has the same keys as later calls to
    // state().
    initialState = state().toString();
  }

  JSONObject state() {
    JSONObject state = new JSONObject();
    text.forEach((field, control) -> {
      if (Arrays.asList(BotEditorOptions.NUMBER_FIELDS).contains(field)) {
        try {
          // Trimmed text is parsed as a long, so "  30 " gives 30.
          state.put(field, Long.parseLong(control.getText().trim()));
        } catch (NumberFormatException e) {
          // Unparseable or overflowing input, such as "30s" or "99999999999999999999", is kept as
          // the raw string rather than dropped.
          state.put(field, control.getText());
        }
      } else if (Arrays.asList("ignore", "aliases", "botOps").contains(field)) {
        // Aliases split only on newlines and commas, so "my bot, other" gives ["my bot","other"].
        // Other lists also split on whitespace. Empty entries are removed and duplicates dropped,
        // keeping first-seen order.
        state.put(field, new JSONArray(Arrays.stream(control.getText()
            .split("aliases".equals(field) ? "[\\r\\n,]+" : "[\\s,]+"))
            .map(String::trim).filter(value -> !value.isEmpty()).distinct().toList()));
      } else {
        state.put(field, control.getText());
      }
    });
    checks.forEach((field, control) -> state.put(field, control.isChecked()));
    JSONArray enabled = new JSONArray();
    tools.forEach((name, control) -> {
      if (control.isChecked()) {
        enabled.put(name);
      }
    });
    // gptTools follows ALL_TOOLS order, because tools is a LinkedHashMap.
    return state.put("gptTools", enabled);
  }

  static void edit(IRCGPTBot bot) {
    new Thread(() -> new TerminalBotEditor(bot.getEditorOptions(), bot.getModel(), bot.getPreamble(), false)
        .show(IRCGPTBotMain.instance.gui, bot.getBotId(), state -> {
          try {
            // IOException is wrapped as unchecked so the Save handler's RuntimeException catch
            // reports it and keeps the window open.
            bot.updateEditorOptions(state);
          } catch (IOException e) {
            throw new UncheckedIOException(e);
          }
        }), "Terminal bot editor").start();
  }

  static void launch(IRCGPTBotMain main) {
    new Thread(() -> {
      String id = new TextInputDialogBuilder().setTitle("Launch Bot")
          .setDescription("Bot identifier (also used for its configuration filename)")
          .setTextBoxSize(new TerminalSize(48, 1)).build().showDialog(main.gui);
      // A null id means the input dialog was cancelled.
      if (id == null) return;
      try {
        // An invalid id throws before any editor opens and is reported by the catch below.
        ConfigDirectory.validateBotId(id);
        new TerminalBotEditor(BotEditorOptions.defaults(id, true), "", "", true).show(main.gui, id, state -> {
          JSONObject configured = IRCGPTBot.validateEditorUpdate(state);
          // Iterating over a copy of keySet avoids a ConcurrentModificationException when removing
          // entries; JSON-null fields are dropped before the config reaches launchBot.
          for (String field : new ArrayList<>(configured.keySet())) {
            if (configured.isNull(field)) configured.remove(field);
          }
          main.launchBot(id, configured);
        });
      } catch (RuntimeException e) {
        // Failures of launchBot inside the consumer are reported by the Save button handler, not
        // here.
        IRCGPTBotMain.log(e);
        MessageDialog.showMessageDialog(main.gui, "Launch Bot", e.getMessage(), MessageDialogButton.OK);
      }
    }, "Terminal launch editor").start();
  }

  void show(MultiWindowTextGUI gui, String id, Consumer<JSONObject> save) {
    BasicWindow window = new BasicWindow((launching ? "Launch " : "Edit ") + id);
    window.setHints(Arrays.asList(Window.Hint.CENTERED));
    Panel menu = new Panel(new LinearLayout(Direction.VERTICAL));
    menu.addComponent(new Label("Edit sections, then Save. Cancel discards all changes."));
    menu.addComponent(new Button("Model / Prompt", () -> {
      Panel panel = new Panel(new LinearLayout(Direction.VERTICAL));
      panel.addComponent(new Label("Model ID (select below or enter explicitly)"));
      panel.addComponent(text.get("model"));
      Label modelStatus = new Label("");
      Button loadModels = new Button("Load available models");
      loadModels.addListener(button -> {
        JSONObject modelOptions = new JSONObject();
        // Only non-blank endpoint overrides are passed, trimmed; blank ones are left out of the
        // request.
        for (String key : new String[] { "modelsApiUrl", "responsesApiUrl" }) {
          if (!text.get(key).getText().isBlank()) modelOptions.put(key,
              text.get(key).getText().trim());
        }
        // Captured on the GUI side before the thread starts, so the picker preselects the model
        // typed at click time.
        String current = text.get("model").getText();
        // Disabled so only one load runs at a time; the finally block enables it again.
        loadModels.setEnabled(false);
        modelStatus.setText("Loading models... You can keep editing or close this section.");
        Thread loader = new Thread(() -> {
          try {
            JSONArray available = IRCGPTBotMain.chatGPT.fetchModels(modelOptions);
            // The background thread changes components only while holding the gui lock.
            synchronized (gui) {
              // A closed section has been detached and reports no text GUI, so the result is
              // discarded.
              if (panel.getTextGUI() == null) return;
              if (available.isEmpty()) {
                modelStatus.setText("No models returned. Check the key / endpoint or enter a model ID.");
                return;
              }
              // The current model is added if the list lacks it, so the setSelectedItem call below
              // can find it.
              if (!current.isBlank() && !IRCGPTBotMain.inJSONArray(available, current)) {
                available.put(current);
              }
              BasicWindow picker = new BasicWindow("Select Model");
              picker.setHints(Arrays.asList(Window.Hint.CENTERED));
              Panel choices = new Panel(new LinearLayout(Direction.VERTICAL));
              ComboBox<String> models = new ComboBox<>(new String[0]);
              for (Object model : available) {
                models.addItem(model.toString());
              }
              if (!current.isBlank()) {
                models.setSelectedItem(current);
              }
              choices.addComponent(models);
              choices.addComponent(new Button("Use selected model", () -> {
                text.get("model").setText(models.getSelectedItem());
                picker.close();
              }));
              choices.addComponent(new Button("Cancel", picker::close));
              picker.setComponent(choices);
              modelStatus.setText("Models loaded.");
              gui.addWindow(picker);
            }
          } catch (IOException | RuntimeException e) {
            IRCGPTBotMain.log(e);
            synchronized (gui) {
              if (panel.getTextGUI() != null) {
                modelStatus.setText("Unable to load models: " + e.getMessage());
              }
            }
          } finally {
            synchronized (gui) {
              loadModels.setEnabled(true);
            }
          }
        }, "Terminal model loader");
        // Daemon, so a slow request does not keep the JVM alive.
        loader.setDaemon(true);
        loader.start();
      });
      panel.addComponent(loadModels);
      panel.addComponent(modelStatus);
      panel.addComponent(new Label("System prompt"));
      panel.addComponent(text.get("preamble"));
      section(gui, "Model / Prompt", panel);
    }));
    menu.addComponent(new Button("IRC Connection", () -> {
      Panel panel = fields("server", "port", "nickname", "user", "realName", "operatorName");
      panel.addComponent(new Label("TLS"));
      panel.addComponent(checks.get("secure"));
      for (String secret : BotEditorOptions.SECRET_FIELDS) {
        // has<Secret> in options only selects the "(saved)" or "(none)" label; the secret itself
        // is never shown.
        String has = "has" + Character.toUpperCase(secret.charAt(0)) + secret.substring(1);
        panel.addComponent(new Label(secret + (options.optBoolean(has) ? " (saved)" : " (none)")));
        panel.addComponent(text.get(secret));
        panel.addComponent(new Label("Blank keeps saved password"));
        panel.addComponent(checks.get("clear" + Character.toUpperCase(secret.charAt(0)) + secret.substring(1)));
      }
      panel.addComponent(new Label("Blank USER / real name uses nickname"));
      panel.addComponent(new Label("Connection changes need a reconnect."));
      section(gui, "IRC Connection", panel);
    }));
    menu.addComponent(new Button("Behavior / Enable", () -> {
      Panel panel = new Panel(new LinearLayout(Direction.VERTICAL));
      for (String flag : BotEditorOptions.BOOLEAN_FIELDS) {
        // "secure" is left out here because the IRC Connection section already shows it.
        if (!"secure".equals(flag)) panel.addComponent(checks.get(flag));
      }
      section(gui, "Behavior", panel);
    }));
    menu.addComponent(new Button("Built-in GPT Tools", () -> {
      Panel panel = new Panel(new LinearLayout(Direction.VERTICAL));
      Panel toggleAll = new Panel(new LinearLayout(Direction.HORIZONTAL));
      toggleAll.addComponent(new Button("Enable all", () -> tools.values().forEach(control -> control.setChecked(true))));
      toggleAll.addComponent(new Button("Disable all", () -> tools.values().forEach(control -> control.setChecked(false))));
      panel.addComponent(toggleAll);
      Panel toolGrid = new Panel(new GridLayout(2));
      tools.values().forEach(toolGrid::addComponent);
      panel.addComponent(toolGrid);
      section(gui, "Built-in GPT Tools", panel);
    }));
    for (String field : new String[] { "ignore", "aliases", "botOps" }) {
      menu.addComponent(new Button("Edit " + field, () -> {
        Panel panel = new Panel(new LinearLayout(Direction.VERTICAL));
        panel.addComponent(new Label("aliases".equals(field)
            ? "Separate with new lines / commas. Spaces stay in the alias."
            : "One nickname per line, or separate with spaces / commas."));
        panel.addComponent(text.get(field));
        section(gui, field, panel);
      }));
    }
    menu.addComponent(new Button("Timing / Context", () -> section(gui, "Timing / Context", fields(
        "contextDepth", "followUpSeconds", "replyCooldownSeconds", "openQuestionSeconds", "maxToolRounds"))));
    menu.addComponent(new Button("AI Endpoints", () -> {
      Panel panel = fields("definitionServer", "modelsApiUrl", "responsesApiUrl");
      panel.addComponent(new Label("Blank values inherit the master configuration."));
      panel.addComponent(new Label(""));
      section(gui, "AI Endpoints", panel);
    }));
    // Reconnect is offered only when editing a running bot.
    if (!launching) menu.addComponent(checks.get("reconnect"));
    Panel buttons = new Panel(new LinearLayout(Direction.HORIZONTAL));
    buttons.addComponent(new Button(launching ? "Launch" : "Save", () -> {
      try {
        JSONObject state = state();
        // Validation runs before save. Any RuntimeException from validation or save leaves the
        // window open and shows the message.
        IRCGPTBot.validateEditorUpdate(state);
        save.accept(state);
        window.close();
      } catch (RuntimeException e) {
        IRCGPTBotMain.log(e);
        MessageDialog.showMessageDialog(gui, "Bot settings", "Unable to save: " + e.getMessage(),
            MessageDialogButton.OK);
      }
    }));
    buttons.addComponent(new Button("Cancel", () -> {
      // similar() compares JSON content, so unchanged settings close at once; otherwise a Yes/No
      // confirmation is needed.
      if (new JSONObject(initialState).similar(state()) || MessageDialog.showMessageDialog(gui,
          "Discard changes", "Discard unsaved bot settings?",
          MessageDialogButton.Yes, MessageDialogButton.No) == MessageDialogButton.Yes) window.close();
    }));
    menu.addComponent(buttons);
    window.setComponent(menu);
    gui.addWindowAndWait(window);
  }

  private Panel fields(String... names) {
    // A two-column grid holding a name label and its shared control in each row.
    Panel panel = new Panel(new GridLayout(2));
    for (String name : names) {
      panel.addComponent(new Label(name));
      panel.addComponent(text.get(name));
    }
    return panel;
  }

  private static void section(MultiWindowTextGUI gui, String title, Panel panel) {
    // close() is overridden so every way of closing the section frees the shared controls.
    BasicWindow window = new BasicWindow(title) {
      @Override
      public void close() {
        super.close();
        detach(panel);
      }
    };
    // A new Done button is added each time a section opens; detach removes it on close.
    panel.addComponent(new Button("Done", window::close));
    window.setHints(Arrays.asList(Window.Hint.CENTERED));
    window.setComponent(panel);
    gui.addWindow(window);
  }

  // Releases the shared editor controls so the section can be opened again.
  private static void detach(Panel panel) {
    // Nested panels such as the tool grid are emptied first, so the controls inside them are freed
    // too.
    for (Component child : panel.getChildren()) {
      if (child instanceof Panel) detach((Panel) child);
    }
    panel.removeAllComponents();
  }
}
