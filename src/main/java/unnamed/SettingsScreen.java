/*
 * Builds and drives two LCDUI screens over the shared Settings singleton: a settings form whose
 * popup choices are loaded from Settings and written back on save, and a history-clearing form
 * with a multiple-choice list. The singleton is the listener for both forms and for the
 * confirmation alert and forms it creates. commandAction tells their commands apart only by
 * comparing the incoming Command with its own fields. Choice positions map to stored values by
 * index, so the item order in each ChoiceGroup must stay in step with the reads in
 * initSettingsForm and the writes in commandAction. Saving goes through refreshCache.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class SettingsScreen implements CommandListener {

    /**
     * Fetched once, while the eager singleton below is constructed, so getNavigator must already
     * work when this class is first used; the form switches below go through its display.
     */
    private BrowserController navigator = BrowserController.getNavigator();
    private Form historyForm;
    private ChoiceGroup historyGroup;
    /**
     * okCommand and confirmOkCommand share the label Ok but are separate objects, so commandAction
     * sends them to different branches: the first runs the history clearing, the second closes the
     * privacy note.
     */
    private Command clearCommand    = new Command("Очистить",  Command.SCREEN, 1);
    private Command backCommand     = new Command("Назад",     Command.BACK,   1);
    private Command okCommand       = new Command("Ок",        Command.SCREEN, 1);
    private Command closeCommand    = new Command("Закрыть",   Command.BACK,   1);
    private Command confirmOkCommand = new Command("Ок",       Command.BACK,   1);

    /**
     * These stay null until the first initSettingsForm call builds the form, so code reading a
     * group must run after showSettings or the restore-defaults branch.
     */
    private Form settingsForm = null;
    private ChoiceGroup fontGroup        = null;
    private ChoiceGroup imageGroup       = null;
    private ChoiceGroup linkGroup        = null;
    private ChoiceGroup hotKeyGroup      = null;
    private ChoiceGroup underlineGroup   = null;
    private ChoiceGroup cookieGroup      = null;
    private ChoiceGroup lineSpacingGroup = null;
    private ChoiceGroup clockGroup       = null;
    private ChoiceGroup networkSpeedGroup = null;
    private ChoiceGroup animationGroup   = null;

    /**
     * Created together with the groups above in initSettingsForm and appended under the second
     * heading.
     */
    private ChoiceGroup passwordManagerGroup;
    private ChoiceGroup wapCompressGroup;
    private ChoiceGroup protectionGroup;
    private ChoiceGroup pageSizeGroup;
    private ChoiceGroup safeModeGroup;

    private Command saveSettingsCommand = new Command("Сохранить настройки", Command.OK, 0);
    private Command defaultsCommand     = new Command("Стандарт", Command.OK, 1);
    private Command backSettingsCommand = new Command("Назад",                 Command.BACK, 0);
    /**
     * Attached only to the restore-defaults confirmation form built in commandAction.
     */
    private Command yesCommand = new Command("Ок",       Command.SCREEN, 1);
    private Command noCommand  = new Command("Закрыть",  Command.BACK,   1);
    /**
     * The Command and navigator fields are initialized during this construction, so every later
     * caller shares them.
     */
    private static SettingsScreen instance = new SettingsScreen();
    /**
     * Replaced by a new form on each save made while protection is on.
     */
    private Form noteForm;

    private SettingsScreen() {
    }

    public static SettingsScreen getInstance() {
        return instance;
    }

    /**
     * Builds the form only on the first call but reloads every choice from Settings on each call,
     * which lets the restore-defaults branch reuse it to show the reset values. In each two-item
     * group index 0 means the stored flag is true and index 1 means false.
     */
    private void initSettingsForm() {
        if (settingsForm == null) {
            settingsForm =
                    new Form("Настройки");
            // Item order matches the dataSize mapping below: index 0 is 8, index 1 is 0, index 2
            // is 16.
            fontGroup =
                    new ChoiceGroup("Шрифт",
                            Choice.POPUP,
                            new String[] {
                                "Маленький",
                                "Средний",
                                "Большой"
                            }, null);
            // The selected index is stored as settings.difficulty as it stands, so these five
            // items stand for the values 0 to 4.
            imageGroup =
                    new ChoiceGroup("Изображения",
                            Choice.POPUP,
                            new String[] {
                                "Без изображений",
                                "Миниатюра",
                                "Низкое качество",
                                "Стандарт",
                                "Высокое качество"
                            }, null);
            linkGroup =
                    new ChoiceGroup("Ссылка предварит. загрузки",
                            Choice.POPUP,
                            new String[] {
                                "Открыть",
                                "Закрыть"
                            }, null);
            hotKeyGroup =
                    new ChoiceGroup("Горяч. клавиши",
                            Choice.POPUP,
                            new String[] {
                                "Классический",
                                "Прокрутка страницы"
                            }, null);
            underlineGroup =
                    new ChoiceGroup("Подчеркивание ссылок",
                            Choice.POPUP,
                            new String[] {
                                "Показать",
                                "Скрыть"
                            }, null);
            cookieGroup =
                    new ChoiceGroup("Cookies",
                            Choice.POPUP,
                            new String[] {
                                "Вкл",
                                "Выкл"
                            }, null);
            // Item i stands for level i + 2; for example "4" sits at index 2 and saves level 4.
            lineSpacingGroup =
                    new ChoiceGroup("Расстояние между линиями",
                            Choice.POPUP,
                            new String[] {
                                "2",
                                "3",
                                "4",
                                "5"
                            }, null);
            clockGroup =
                    new ChoiceGroup("Часы",
                            Choice.POPUP,
                            new String[] {
                                "Показать",
                                "Скрыть"
                            }, null);
            networkSpeedGroup =
                    new ChoiceGroup("Скорость сети",
                            Choice.POPUP,
                            new String[] {
                                "Открыть",
                                "Закрыть"
                            }, null);
            animationGroup =
                    new ChoiceGroup("Анимация ",
                            Choice.POPUP,
                            new String[] {
                                "Вкл",
                                "Выкл"
                            }, null);
            passwordManagerGroup =
                    new ChoiceGroup("Менеджер-паролей",
                            Choice.POPUP,
                            new String[] {
                                "Открыть",
                                "Закрыть"
                            }, null);
            wapCompressGroup =
                    new ChoiceGroup("Сжатие WAP",
                            Choice.POPUP,
                            new String[] {
                                "Открыть",
                                "Закрыть"
                            }, null);
            protectionGroup =
                    new ChoiceGroup("Защита",
                            Choice.POPUP,
                            new String[] {
                                "Открыть",
                                "Закрыть"
                            }, null);
            // The selected index is stored as settings.speed as it stands, so the four items stand
            // for the values 0 to 3.
            pageSizeGroup =
                    new ChoiceGroup("Размер страницы",
                            Choice.POPUP,
                            new String[] {
                                "10K",
                                "20K",
                                "50K",
                                "100K"
                            }, null);
            safeModeGroup =
                    new ChoiceGroup("Безопасный режим",
                            Choice.POPUP,
                            new String[] {
                                "Открыть",
                                "Закрыть"
                            }, null);
            // The plain string appends add text items that act as section headings; this order
            // only decides the layout and does not affect any index mapping.
            settingsForm.append("Настройки");
            settingsForm.append(fontGroup);
            settingsForm.append(lineSpacingGroup);
            settingsForm.append(underlineGroup);
            settingsForm.append(imageGroup);
            settingsForm.append(clockGroup);
            settingsForm.append(hotKeyGroup);
            settingsForm.append(passwordManagerGroup);
            settingsForm.append(linkGroup);
            settingsForm.append("Главные настройки");
            settingsForm.append(safeModeGroup);
            settingsForm.append(protectionGroup);
            settingsForm.append(wapCompressGroup);
            settingsForm.append(pageSizeGroup);
            settingsForm.append(cookieGroup);
            settingsForm.append(networkSpeedGroup);
            settingsForm.append(animationGroup);
            settingsForm.addCommand(saveSettingsCommand);
            settingsForm.addCommand(defaultsCommand);
            settingsForm.addCommand(backSettingsCommand);
            settingsForm.setCommandListener(this);
        }
        // Values are pushed in on every call, so reopening the form drops unsaved edits. A
        // dataSize other than 8, 0 or 16 leaves the font choice unchanged.
        Settings settings = Settings.getInstance();
        // Font size values: 8 = small, 0 = medium, 16 = large
        if (settings.dataSize == 8) {
            fontGroup.setSelectedIndex(0, true);
        } else if (settings.dataSize == 0) {
            fontGroup.setSelectedIndex(1, true);
        } else if (settings.dataSize == 16) {
            fontGroup.setSelectedIndex(2, true);
        }
        // Must lie in 0 to 4, since setSelectedIndex rejects an index outside the group.
        imageGroup.setSelectedIndex(settings.difficulty, true);
        linkGroup.setSelectedIndex(settings.soundOn ? 0 : 1, true);
        hotKeyGroup.setSelectedIndex(settings.getEnabled() ? 0 : 1, true);
        // This choice is read from WidgetRenderer instead of Settings, and saving writes it back
        // through setShowNetwork.
        clockGroup.setSelectedIndex(WidgetRenderer.getShowNetwork() ? 0 : 1, true);
        cookieGroup.setSelectedIndex(settings.musicOn ? 0: 1, true);
        underlineGroup.setSelectedIndex(settings.vibrationOn ? 0 : 1, true);
        networkSpeedGroup.setSelectedIndex(settings.fullScreen ? 0 : 1, true);
        passwordManagerGroup.setSelectedIndex(settings.showGrid ? 0 : 1, true);
        animationGroup.setSelectedIndex(settings.showBackground ? 0 : 1, true);
        wapCompressGroup.setSelectedIndex(settings.debugMode ? 0 : 1, true);
        protectionGroup.setSelectedIndex(settings.showFps ? 0 : 1, true);
        // Must lie in 0 to 3 for the same reason as difficulty.
        pageSizeGroup.setSelectedIndex(settings.speed, true);
        safeModeGroup.setSelectedIndex(settings.hapticOn ? 0 : 1, true);
        // Line spacing choices cover the values 2..5
        if ((settings.level < 6) && (settings.level > 1)) {
            // Level 3, for example, selects index 1, the "3" item; levels outside 2 to 5 skip this
            // and keep the earlier selection.
            lineSpacingGroup.setSelectedIndex(
                    settings.level - 2, true);
        }
    }

    /**
     * Reloads the choices before each display, then stacks the form over the current screen;
     * saving or going back leaves it through restoreScreen.
     */
    public final void showSettings() {
        initSettingsForm();
        navigator.display.showDisplayableStacked(
                settingsForm, true);
    }

    /**
     * Builds the form once, then on every display resets the checks so that only the first four
     * items are selected, whatever the user checked last time.
     */
    public final void showHistoryClear() {
        if (historyForm == null) {
            historyForm =
                    new Form("Очистить историю");
            historyGroup =
                    new ChoiceGroup("",
                            Choice.MULTIPLE);
            historyGroup.append("История", null);
            historyGroup.append("Кэш страницы", null);
            historyGroup.append("Популярные", null);
            historyGroup.append("Ввод истории", null);
            historyGroup.append("Cookies", null);
            historyGroup.append("Закладки", null);
            historyGroup.append("Менеджер-паролей", null);
            historyForm.append(historyGroup);
            historyForm.addCommand(clearCommand);
            historyForm.addCommand(backCommand);
            historyForm.setCommandListener(this);
        }
        if (historyGroup != null) {
            // Preselect the first four entries
            boolean[] selectedFlags = new boolean[7];
            for (int i = 0; i < 4; i++) {
                selectedFlags[i] = true;
            }
            historyGroup.setSelectedFlags(selectedFlags);
        }
        navigator.display.showDisplayableStacked(historyForm, false);
    }

    /**
     * Dispatches on which command field arrived; a command that matches none of them falls through
     * and does nothing.
     */
    public final void commandAction(Command cmd, Displayable display) {
        if (cmd.equals(clearCommand)) {
            // Asks for confirmation first: okCommand on this alert runs the clearing and
            // closeCommand returns to the history form.
            Alert alert = new Alert("");
            alert.setString("Очистить кэш данных? ");
            alert.addCommand(okCommand);
            alert.addCommand(closeCommand);
            alert.setCommandListener(this);
            navigator.display.showAlert(alert);
        } else if (cmd.equals(okCommand)) {
            // Flag positions follow the item order in showHistoryClear, from 0 for history to 6
            // for the password manager.
            boolean[] selectedFlags = new boolean[historyGroup.size()];
            historyGroup.getSelectedFlags(selectedFlags);
            // Only the history and popular items set isClosed, and that triggers a reload of the
            // home page before the screen is restored.
            boolean isClosed = false;
            if (selectedFlags[0]) {
                HistoryScreen.clearHistory();
                isClosed = true;
            }
            if (selectedFlags[1]) {
                Engine.update();
            }
            if (selectedFlags[2]) {
                LinkStore.clearPopular();
                isClosed = true;
            }
            if (selectedFlags[3]) {
                UrlInputForm.reopen();
            }
            if (selectedFlags[4]) {
                Engine.tick();
            }
            if (selectedFlags[5]) {
                BookmarkScreen.clearBookmarks();
            }
            if (selectedFlags[6]) {
                BookmarkScreen.clearAccounts();
            }
            if (isClosed) {
                navigator.loadHomePage();
            }
            navigator.display.restoreScreen();
            // The timed alert appears for 2000 ms whatever was checked, even when no item was
            // selected.
            Alert alert = new Alert("");
            alert.setString("Кэш данных очищен. ");
            alert.setTimeout(2000);
            navigator.display.showAlert(alert);
        } else if (cmd.equals(backCommand)) {
            navigator.display.restoreScreen();
        } else if (cmd.equals(saveSettingsCommand)) {
            // Writes each choice back with the inverse of the mapping in initSettingsForm; for
            // example font index 2 gives dataSize 16 and spacing index 3 gives level 5.
            Settings settings = Settings.getInstance();
            if (fontGroup.getSelectedIndex() == 0) {
                settings.dataSize = 8;
            } else if (fontGroup.getSelectedIndex() == 1) {
                settings.dataSize = 0;
            } else if (fontGroup.getSelectedIndex() == 2) {
                settings.dataSize = 16;
            }
            settings.difficulty = (byte)
                                  imageGroup.getSelectedIndex();
            settings.soundOn =  linkGroup.getSelectedIndex() == 0;
            // rebuildMenu is called after setEnabled, so it runs with the new hot-key value
            // already stored.
            Settings.getInstance()
            .setEnabled(hotKeyGroup.getSelectedIndex() == 0);
            MenuController.rebuildMenu();
            WidgetRenderer
            .setShowNetwork(clockGroup.getSelectedIndex() == 0);
            settings.musicOn      = cookieGroup.getSelectedIndex() == 0;
            settings.vibrationOn  = underlineGroup.getSelectedIndex() == 0;
            settings.level     = (short)
                                  (lineSpacingGroup.getSelectedIndex() + 2);
            settings.fullScreen       = networkSpeedGroup.getSelectedIndex() == 0;
            settings.showBackground         = animationGroup.getSelectedIndex() == 0;
            settings.showGrid = passwordManagerGroup.getSelectedIndex() == 0;
            settings.debugMode   = wapCompressGroup.getSelectedIndex() == 0;
            settings.showFps   = protectionGroup.getSelectedIndex() == 0;
            settings.speed       = (byte)
                                            pageSizeGroup.getSelectedIndex();
            settings.hapticOn  = safeModeGroup.getSelectedIndex() == 0;
            // Applies and persists the new values before the form is left, so both branches below
            // start from saved settings.
            refreshCache();
            navigator.display.restoreScreen();
            // With protection off a short message is shown; with it on, a note form is stacked
            // first and the same message appears only after confirmOkCommand closes it.
            if (!settings.showFps) {
                MainCanvas.getInstance()
                .showMessageIfIdle(
                        "Настройки сохранены");
            } else {
                String message = "Защита персональных данных включена\n"
                                             + "Нет истории в приватный режиме просмотра";
                noteForm = new Form("Примечание: ");
                noteForm.append(message);
                noteForm.addCommand(confirmOkCommand);
                noteForm.setCommandListener(this);
                navigator.display.showDisplayableStacked(noteForm, true);
            }
        } else if (cmd.equals(confirmOkCommand)) {
            navigator.display.restoreScreen();
            MainCanvas.getInstance()
            .showMessageIfIdle("Настройки сохранены");
        } else if (cmd.equals(yesCommand)) {
            // Resets, rebuilds the menu and persists the defaults, then initSettingsForm reloads
            // the choices so the settings form underneath shows the defaults once this
            // confirmation is closed.
            Settings.getInstance().resetDefaults();
            MenuController.rebuildMenu();
            refreshCache();
            navigator.display.restoreScreen();
            initSettingsForm();
        } else if (cmd.equals(noCommand)) {
            navigator.display.restoreScreen();
        } else if (cmd.equals(defaultsCommand)) {
            // A new confirmation form is built on each request; its yes and no commands come back
            // to this listener.
            Form form = new Form("");
            Displayable confirmDisplay = form;
            form.append("Восстановить стандартные настройки? ");
            confirmDisplay.addCommand(yesCommand);
            confirmDisplay.addCommand(noCommand);
            confirmDisplay.setCommandListener(this);
            navigator.display.showDisplayableStacked(
                    confirmDisplay, true);
        } else if (cmd.equals(backSettingsCommand)) {
            navigator.display.restoreScreen();
        } else if (cmd.equals(closeCommand)) {
            // Shows the existing history form again without calling showHistoryClear, so
            // cancelling the alert keeps the items the user checked.
            navigator.display.showDisplayableStacked(
                historyForm, false);
        }
    }

    /**
     * Called by both the save and the restore-defaults branches: the navigator applies the values
     * first, then the Settings instance is saved.
     */
    public final void refreshCache() {
        navigator.applySettings();
        Settings.getInstance().save();
    }
}
