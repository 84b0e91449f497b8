/*
 * Main menu as an implicit list, plus the replay, car, settings, help and about screens it builds
 * on demand. One commandAction serves this list and all of those screens: it tells them apart by
 * command identity, then by the Displayable's type and title. Each sub-screen returns to this
 * menu, while the menu's own Back starts the stored level with the title shown. Choices go to
 * Settings.save, which takes every field, so the values left unchanged are read back from Settings
 * and passed again.
 */
package com.dalbelio.AutoSlalom;

import java.io.IOException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

class MenuScreen extends List implements CommandListener {

    private final AutoSlalomMIDlet midlet;
    private final String NEW_GAME = "Start game";
    private final String REPLAY = "Replay level";
    private final String CHOOSE = "Change car";
    private final String SETTINGS = "Settings";
    private final String HELP = "Help";
    private final String ABOUT = "About";
    private final String EXIT = "Exit";
    private final String REPLAY_TEXT = "Select to replay";
    private final String CHOOSE_TEXT = "Select car";
    private final String SETTINGS_TEXT = "Settings";
    private final String HELP_TEXT = "Help";
    private final String ABOUT_TEXT = "About";
    private final String MENU = "Menu";
    private final Command okCommand,
            cancelCommand,
            selectCommand,
            backCommand,
            creditsCommand;
    private Image cIcon1;
    private Image cIcon2;
    private Image cIcon3;

    /**
     * icars.png holds three 8x12 car icons stacked vertically. The one buffer is redrawn at each
     * offset, and Image.createImage(Image) takes an immutable copy each time, so the three icons
     * stay separate. If loading fails, the icons stay null and the car list shows text only.
     */
    MenuScreen(AutoSlalomMIDlet midlet) {
        super("", Choice.IMPLICIT);
        setTitle(MENU);
        this.midlet = midlet;

        try {
            Image icons = Image.createImage("/icars.png");
            Image tmp = Image.createImage(8, 12);
            Graphics g = tmp.getGraphics();

            g.drawImage(icons, 0, 0, Graphics.TOP | Graphics.LEFT);
            cIcon1 = Image.createImage(tmp);
            g.drawImage(icons, 0, -12, Graphics.TOP | Graphics.LEFT);
            cIcon2 = Image.createImage(tmp);
            g.drawImage(icons, 0, -24, Graphics.TOP | Graphics.LEFT);
            cIcon3 = Image.createImage(tmp);
        } catch (IOException ex) {
            System.out.println(ex.toString());
        }

        // Selection is matched by the item's text, not its index, so this order only sets the
        // display order.
        append(NEW_GAME, null);
        append(REPLAY, null);
        append(CHOOSE, null);
        append(SETTINGS, null);
        append(HELP, null);
        append(ABOUT, null);
        append(EXIT, null);

        // Cancel and Back share the CANCEL type, so commandAction compares the command objects
        // themselves. OK is attached only to the replay and car lists.
        okCommand = new Command("OK", Command.OK, 0);
        cancelCommand = new Command("Cancel", Command.CANCEL, 1);
        backCommand = new Command("Back", Command.CANCEL, 1);
        selectCommand = new Command("Select", Command.OK, 0);
        // The blank-labelled credits command sits on the Help and About forms. On About it appends
        // the credits once and then removes itself.
        creditsCommand = new Command("", Command.OK, 1);

        addCommand(selectCommand);
        addCommand(backCommand);

        setCommandListener(this);


    }

    public void commandAction(Command c, Displayable d) {

        // The current screen is cast to Form; only the About form gets the credits, and on Help
        // the command does nothing.
        if (c == creditsCommand) {
            Form f = (Form) Display.getDisplay(midlet).getCurrent();
            if (f.getTitle().equals(ABOUT)) {
                f.append("\n\nProgramming:\n[Alex Morton]" + "\nGraphics:\n[Sam Keller]");
                f.removeCommand(creditsCommand);
            }
        }
        // Back on the main menu starts the level stored in Settings with title set to true, so the
        // title screen and its music come up; Back on the settings list saves the flags instead.
        if ((c == backCommand) && (d instanceof List)) {
            List tmp = (List) d;
            if (tmp.getTitle().equals(MENU)) {
                midlet.startLevel(Settings.getLevel(), true);
            }

            // getSelectedFlags fills the flags in append order: Melody, Sounds, Vibrate. They map
            // to the music, sound and vibrate arguments.
            if (tmp.getTitle().equals(SETTINGS_TEXT)) {
                boolean[] set = new boolean[3];
                tmp.getSelectedFlags(set);
                Settings.save(Settings.getSpeed(), Settings.getLevel(), set[0], set[1], set[2]);
                Display.getDisplay(midlet).setCurrent(this);
            }
        }
        if ((c == backCommand) && (d instanceof Form)) {
            Display.getDisplay(midlet).setCurrent(this);
        }

        if ((c == cancelCommand) && (d instanceof List)) {
            Display.getDisplay(midlet).setCurrent(this);
        }

        // The cast to List holds because OK is added only to the replay and car lists.
        if ((c == okCommand)) {
            List tmp = (List) d;
            if (tmp.getTitle().equals(REPLAY_TEXT)) {
                // Entry index 0 is level 1; a replay starts without the title, so the music is
                // off.
                int rlevel = tmp.getSelectedIndex() + 1;
                midlet.startLevel(rlevel, false);
            }
            if (tmp.getTitle().equals(CHOOSE_TEXT)) {

                // The chosen car index (0 to 2) is saved in the first, speed slot of Settings,
                // which is also read back to preselect the car list. The game screen takes it
                // 1-based.
                int car = tmp.getSelectedIndex();
                Settings.save(car, Settings.getLevel(), Settings.isMusicOn(), Settings.isSoundOn(), Settings.isVibrateOn());
                midlet.setCar(car + 1);
                Display.getDisplay(midlet).setCurrent(this);
            }
        }
        if (c == selectCommand) {

            String selected = getString(getSelectedIndex());
            if (selected.equals(NEW_GAME)) {
                midlet.startLevel(Settings.getLevel(), false);
            } else if (selected.equals(REPLAY)) {

                // Lists levels 1 up to the stored level and preselects the game screen's current
                // level, at index level - 1.
                List replay = new List(REPLAY_TEXT, Choice.IMPLICIT);

                for (int i = 1; i < Settings.getLevel() + 1; i++) {
                    replay.append(" Level ".concat(String.valueOf(i)), null);
                }

                replay.setSelectedIndex(midlet.getLevel() - 1, true);
                replay.addCommand(okCommand);
                replay.addCommand(cancelCommand);
                replay.setCommandListener(this);

                Display.getDisplay(midlet).setCurrent(replay);
            } else if (selected.equals(CHOOSE)) {

                List cars = new List(CHOOSE_TEXT, Choice.IMPLICIT);

                cars.append("- sporting", cIcon1);
                cars.append("- winged", cIcon2);
                cars.append("- passenger", cIcon3);

                cars.setSelectedIndex(Settings.getSpeed(), true);

                cars.addCommand(okCommand);
                cars.addCommand(cancelCommand);
                cars.setCommandListener(this);

                Display.getDisplay(midlet).setCurrent(cars);
            } else if (selected.equals(SETTINGS)) {

                // A MULTIPLE list with one check box per option. Its only command is Back, which
                // saves the flags.
                List settings = new List(SETTINGS_TEXT, Choice.MULTIPLE);
                settings.append("Melody", null);
                settings.append("Sounds", null);
                settings.append("Vibrate", null);
                boolean[] sound = new boolean[3];
                sound[0] = Settings.isMusicOn();
                sound[1] = Settings.isSoundOn();
                sound[2] = Settings.isVibrateOn();
                settings.setSelectedFlags(sound);

                settings.addCommand(backCommand);
                settings.setCommandListener(this);

                Display.getDisplay(midlet).setCurrent(settings);
            } else if (selected.equals(HELP)) {
                String text;
                text = "Controls:\n" +
                        "Use key <4> to TURN LEFT, " +
                        "<6> to TURN RIGHT, <5> to SHOOT and <0> to PAUSE.\n" +
                        "Rules:\n" +
                        "You are driving a car on a dangerous highway" +
                        "and trying to be number ONE!\n" +
                        "For this, you have to pass 5 complicated levels (in full version)." +
                        "\nThe main goal is to get the Finish, passing all the barriers, " +
                        "oil traps and cannons. " +
                        "Oil traps make cars out of control for some time. " +
                        "You can shoot the barriers to clear your way, " +
                        "but note that the walls are unbreakable. At first you have three bullets, " +
                        "and you can collect them during the race. Don't forget to pick up fuel cans. " +
                        "There are only three tries for each level, " +
                        "so be careful !";
                Form help = new Form(HELP);
                help.append(text);

                help.addCommand(backCommand);
                help.addCommand(creditsCommand);
                help.removeCommand(List.SELECT_COMMAND);
                help.setCommandListener(this);

                Display.getDisplay(midlet).setCurrent(help);
            } else if (selected.equals(ABOUT)) {
                String text;
                text = "Thanks for your interest of AutoSlalom. " +
                        "If you have any questions, please contact support@pixelworks.example " +
                        "or visit www.pixelworks.example\n" +
                        "(C) PixelWorks, 2002-2003";

                Form about = new Form(ABOUT);
                about.append(text);

                about.addCommand(backCommand);
                about.addCommand(creditsCommand);
                about.removeCommand(List.SELECT_COMMAND);
                about.setCommandListener(this);

                Display.getDisplay(midlet).setCurrent(about);
            } else if (selected.equals(EXIT)) {
                midlet.destroyApp(false);
                midlet.notifyDestroyed();
            }
        }

    }
}
