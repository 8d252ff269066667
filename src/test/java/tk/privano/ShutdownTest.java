/*
 * Drives the window that Shutdown.start builds, working through its controller from the JUnit
 * thread, and checks the controls, the countdown, the logged commands, the password gate, close
 * requests and font sizing. Each test gets a fresh stage in starten, which is closed again in
 * schliessen. Test fields whose names match controller fields are filled by reflection from the
 * controller's private fields. Every UI step runs through fx on the FX thread, warte polls for
 * asynchronous results, and log reads back the commands written to the STUB_LOG file.
 */
package tk.privano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The program through Shutdown.start on a real stage. Runs under Xvfb with stubs/bin
 * first on PATH; the stand-ins write the commands to STUB_LOG.
 */
class ShutdownTest {

    /**
     * Read when the class loads, so if STUB_LOG is unset, Path.of gets null, throws, and the whole
     * class fails to initialize.
     */
    private static final Path LOG = Path.of(System.getenv("STUB_LOG"));

    private Shutdown app;
    private FXMLDocumentController c;
    private ChoiceBox<String> choiceBox;
    private Button btnStart;
    private Button btnStop;
    private CheckBox chckbxPwEnabled;
    private PasswordField fieldPassword;
    private Menu menuTime;
    private CheckMenuItem mitem_keepProgramsOpen;
    private MenuItem mitem_setFontSize;

    /**
     * Like Runnable, but it may throw checked exceptions, so fx can wrap calls such as app.start
     * that declare them.
     */
    private interface Schritt {
        void run() throws Exception;
    }

    @BeforeAll
    static void fxStarten() {
        // Starts the FX toolkit once for all tests, because a second startup call throws
        // IllegalStateException.
        Platform.startup(() -> {
        });
        // Keeps the toolkit alive when a test closes the last window; otherwise the runLater calls
        // in later tests would never run.
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    void starten() throws Exception {
        // Each test reads only the commands it caused itself; log() returns an empty string until
        // something writes the file.
        Files.deleteIfExists(LOG);
        app = new Shutdown();
        fx(() -> app.start(new Stage()));
        c = app.controller;
        // String.matches must match the whole name, so app, c and LOG are skipped. A matching name
        // that the controller lacks throws NoSuchFieldException.
        for (Field f : getClass().getDeclaredFields()) {
            if (f.getName().matches("choiceBox|btn.*|chckbx.*|field.*|menu.*|mitem_.*")) {
                Field feld = FXMLDocumentController.class.getDeclaredField(f.getName());
                feld.setAccessible(true);
                f.set(this, feld.get(c));
            }
        }
    }

    @AfterEach
    void schliessen() throws Exception {
        // stop is set directly so that a countdown still running is ended before the stage closes
        // on the FX thread.
        c.stop = true;
        fx(app.stage::close);
    }

    /**
     * get blocks until the step has run. An exception thrown by the step comes back wrapped in
     * ExecutionException, and a step that hangs fails after ten seconds with TimeoutException.
     */
    private static void fx(Schritt schritt) throws Exception {
        FutureTask<Void> aufgabe = new FutureTask<>(() -> {
            schritt.run();
            return null;
        });
        Platform.runLater(aufgabe);
        aufgabe.get(10, TimeUnit.SECONDS);
    }

    /**
     * Polls at most 100 times, 100 ms apart, so about ten seconds, then asserts once more, so a
     * timeout fails the test.
     */
    private static void warte(Callable<Boolean> bedingung) throws Exception {
        for (int i = 0; i < 100 && !bedingung.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(bedingung.call());
    }

    private static String log() throws Exception {
        return Files.exists(LOG) ? Files.readString(LOG) : "";
    }

    /**
     * Both actions run in one FX step, so the start handler reads the time that was just set.
     */
    private void starteMit(String zeit) throws Exception {
        fx(() -> {
            c.countdown.setText(zeit);
            btnStart.fire();
        });
    }

    @Test
    void startZeigtFenster() {
        assertEquals("Shutdown", app.stage.getTitle());
        assertFalse(app.stage.getIcons().get(0).isError());
        assertEquals(7, choiceBox.getItems().size());
        assertEquals("Herunterfahren", choiceBox.getValue());
        assertEquals("00:01:00", c.countdown.getText());
        // 48 is the starting font size, which schriftFolgtFenster returns to later.
        assertEquals(48, c.countdown.getFont().getSize());
        assertTrue(btnStop.isDisabled());
    }

    @Test
    void vorgabeZeitInJederZeitzone() throws Exception {
        try {
            for (String zone : new String[] {"UTC", "Europe/Berlin", "America/New_York"}) {
                // Closes the current stage and opens a fresh one under the new default zone, so
                // the menu items are built with that zone's offset.
                schliessen();
                TimeZone.setDefault(TimeZone.getTimeZone(zone));
                starten();
                List<String> texte = new ArrayList<>();
                for (MenuItem item : menuTime.getItems()) {
                    fx(item::fire);
                    texte.add(c.countdown.getText());
                }
                assertEquals(List.of("01:00:00", "02:00:00", "03:00:00"), texte, zone);
            }
        } finally {
            // Passing null makes TimeZone fall back to the zone given by the system settings.
            TimeZone.setDefault(null);
        }
    }

    @Test
    void countdownFuehrtAktionAus() throws Exception {
        // An array, so the lambda can update it. &= leaves it true only if every change to the
        // countdown text happened on the FX thread.
        boolean[] nurImFxThread = {true};
        c.countdown.textProperty().addListener((o, alt, neu) -> nurImFxThread[0] &= Platform.isFxApplicationThread());
        long beginn = System.nanoTime();
        starteMit("00:00:02");
        assertTrue(btnStart.isDisabled() && choiceBox.isDisabled() && menuTime.isDisable());
        assertFalse(btnStop.isDisabled() || c.countdown.isEditable());
        warte(() -> log().contains("sudo shutdown -h 0"));
        // two ticks, then 00:00:00 stays for a second before the command
        assertTrue(System.nanoTime() - beginn > 2_500_000_000L);
        warte(() -> !btnStart.isDisabled());
        assertEquals("00:00:02", c.countdown.getText());
        assertTrue(btnStop.isDisabled());
        assertEquals("sudo shutdown -h 0\n", log());
        // on Linux "Neustarten" has no command: the countdown still ends and resets the controls
        fx(() -> choiceBox.getSelectionModel().select(2));
        starteMit("00:00:00");
        // The second run must still end, with stop set and start enabled again, while the log
        // keeps only the first command.
        warte(() -> c.stop && !btnStart.isDisabled());
        assertEquals("sudo shutdown -h 0\n", log());
        assertTrue(nurImFxThread[0]);
    }

    @Test
    void falscheZeitStartetKeinenCountdown() throws Exception {
        // The text cannot be read as a time, so the start attempt must leave every control idle.
        starteMit("abc");
        assertTrue(c.stop);
        assertFalse(btnStart.isDisabled() || choiceBox.isDisabled() || menuTime.isDisable());
        assertTrue(btnStop.isDisabled());
        assertFalse(log().contains("sudo"));
    }

    @Test
    void stopBrichtAb() throws Exception {
        starteMit("00:00:01");
        // Waits until the countdown is actually running before stopping it.
        warte(() -> !c.stop);
        fx(btnStop::fire);
        assertEquals("00:00:01", c.countdown.getText());
        assertFalse(btnStart.isDisabled());
        assertTrue(btnStop.isDisabled());
        // started again within the second: the stopped countdown must not go on and run the action
        starteMit("00:01:00");
        // 2.5 s is longer than the stopped one-second countdown would have needed, so its command
        // would show up in the log. Only the abort command written by stop may be there.
        Thread.sleep(2500);
        assertEquals("cmd.exe /C shutdown /a\n", log());
        assertFalse(c.stop);
    }

    @Test
    void passwortGibtStopFrei() throws Exception {
        fx(chckbxPwEnabled::fire);
        assertFalse(fieldPassword.isDisabled());
        fx(() -> fieldPassword.setText("geheim"));
        starteMit("00:01:00");
        warte(() -> !c.stop);
        // Starting a countdown clears the password field.
        assertEquals("", fieldPassword.getText());
        for (String text : new String[] {"falsch", "geheim"}) {
            fx(() -> {
                fieldPassword.setText(text);
                // The controller checks the password on key release. With "falsch" the stop button
                // stays disabled, with "geheim" it is enabled.
                fieldPassword.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.M, false, false, false, false));
            });
            assertEquals(text.equals("falsch"), btnStop.isDisabled());
            // Calls the handler directly and bypasses the disabled button, so the check must also
            // stop a wrong password from ending the countdown.
            fx(c::btnStopEvent);
            assertEquals(text.equals("falsch"), !c.stop);
        }
        fx(chckbxPwEnabled::fire);
        assertTrue(fieldPassword.isDisabled());
    }

    @Test
    void befehlJeAktionUndSystem() {
        String os = System.getProperty("os.name");
        List<String> auswahl = choiceBox.getItems();
        List<String> windows = List.of("cmd.exe /C shutdown /s /t 0 /f", "cmd.exe /C shutdown /s /hybrid /t 0 /f",
                "cmd.exe /C shutdown /r /t 0 /f", "cmd.exe /C shutdown /h /f",
                "rundll32.exe powrprof.dll,SetSuspendState Sleep", "cmd.exe /C shutdown /l /f",
                "rundll32.exe user32.dll, LockWorkStation");
        try {
            // Windows names and SunOS expect the Windows commands. The other systems expect a
            // command only for index 0, the shutdown.
            for (String name : new String[] {"Linux", "Mac OS X", "Windows 11", "SunOS"}) {
                System.setProperty("os.name", name);
                for (int i = 0; i < 7; i++) {
                    String erwartet = name.startsWith("Windows") || name.equals("SunOS") ? windows.get(i)
                            : i == 0 ? "sudo shutdown -h 0" : "";
                    assertEquals(erwartet, c.getCommand(auswahl.get(i)), name);
                }
            }
            // os.name is still SunOS from the last loop pass. Keeping programs open turns /s into
            // /sg and /r into /g.
            mitem_keepProgramsOpen.setSelected(true);
            assertEquals("cmd.exe /C shutdown /sg /t 0 /f", c.getCommand(auswahl.get(0)));
            assertEquals("cmd.exe /C shutdown /sg /hybrid /t 0 /f", c.getCommand(auswahl.get(1)));
            assertEquals("cmd.exe /C shutdown /g /t 0 /f", c.getCommand(auswahl.get(2)));
            assertEquals("", c.getCommand("Unbekannt"));
        } finally {
            System.setProperty("os.name", os);
        }
    }

    @Test
    void schliessenNurOhneCountdown() throws Exception {
        // Sends the same close request the window manager would send.
        Schritt anfrage = () -> app.stage.fireEvent(new WindowEvent(app.stage, WindowEvent.WINDOW_CLOSE_REQUEST));
        starteMit("00:01:00");
        warte(() -> !c.stop);
        fx(anfrage);
        // During a countdown the request is refused and the window stays open.
        assertTrue(app.stage.isShowing());
        fx(btnStop::fire);
        fx(anfrage);
        assertFalse(app.stage.isShowing());
    }

    @Test
    void schriftFolgtFenster() throws Exception {
        // A wider and taller window makes the countdown font grow to 482, and narrowing it to 800
        // brings it back to 48.
        fx(() -> app.stage.setWidth(1936));
        fx(() -> app.stage.setHeight(702));
        warte(() -> c.countdown.getFont().getSize() == 482);
        fx(() -> app.stage.setWidth(800));
        warte(() -> c.countdown.getFont().getSize() == 48);
        // a size below the FXML's, set from the menu, stays when the window changes
        fx(() -> c.setFontSize(30));
        fx(() -> app.stage.setWidth(700));
        assertEquals(30, c.countdown.getFont().getSize());
    }

    @Test
    void schriftgroesseAusDemMenue() throws Exception {
        for (String antwort : new String[] {"36", "abc"}) {
            // The menu item opens a modal dialog and blocks until it is answered, so it runs as a
            // task that nobody waits on. The test finds the DialogPane, answers it and only then
            // collects the task.
            FutureTask<Void> menue = new FutureTask<>(mitem_setFontSize::fire, null);
            Platform.runLater(menue);
            DialogPane[] pane = new DialogPane[1];
            warte(() -> {
                // Looks for the dialog on the FX thread in each poll, because it only appears
                // after the menu task has started.
                fx(() -> Window.getWindows().stream().map(w -> w.getScene().getRoot())
                        .filter(DialogPane.class::isInstance).findFirst().ifPresent(p -> pane[0] = (DialogPane) p));
                return pane[0] != null;
            });
            fx(() -> {
                ((TextField) pane[0].lookup(".text-field")).setText(antwort);
                ((Button) pane[0].lookupButton(ButtonType.OK)).fire();
            });
            menue.get(10, TimeUnit.SECONDS);
            // The second answer, "abc", is rejected, so the font keeps the 36 from the first
            // round.
            assertEquals(36, c.countdown.getFont().getSize(), antwort);
        }
    }
}
