/*
 * Drives a countdown window that runs a system power command when the time runs out. The start
 * handler reads the HH:mm:ss field into seconds, locks the controls and starts a background thread
 * that ticks once a second, posting each display update back to the FX thread with
 * Platform.runLater. The command string is fixed from the choice box when the countdown starts,
 * and getOS picks between Windows command lines and the others. An optional password, captured at
 * start, must be retyped before the stop button enables. Stopping sets the shared stop flag, which
 * the thread checks each tick, and restores the controls.
 */
package tk.privano;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.KeyEvent;
import javafx.scene.text.Font;

public class FXMLDocumentController implements Initializable {

    /**
     * Back reference set by setInstance; the countdown thread uses its stage, so it must be set
     * before a countdown reaches 10 seconds.
     */
    private Shutdown instance;

    /**
     * Built by getCommand when a countdown starts; stopCountdown with cancel replaces it with the
     * abort command.
     */
    private String command;
    private boolean autostart;

    /**
     * Password captured when Start is pressed; an empty value lets the stop button enable at once.
     */
    private String passwort = "";

    /**
     * Shown in the choice box; getCommand matches the selected text against these by position, so
     * order and text must stay in step with it.
     */
    private final String[] auswahl = {"Herunterfahren", "Herunterfahren (Hybrid)", "Neustarten", "Ruhezustand", "Energie sparen", "Abmelden", "Sperren"};

    /**
     * Taken from the FXML font at initialize; oldFontSize tracks the last size passed to
     * setFontSize.
     */
    public double defaultFontSize;
    public double oldFontSize;

    /**
     * Seconds shown again after a stop. Start sets it from the field; text that does not parse
     * keeps the last value.
     */
    private long countdownReset = 60;
    /**
     * False only while a countdown runs; read by the thread each tick and by the window's close
     * handler.
     */
    public volatile boolean stop = true;
    /**
     * The running countdown. A thread that is no longer this one ends without running the command.
     */
    private volatile Thread th;

    /**
     * Shared by setCountdown and getCountdown; initialize sets it to UTC so that time 0 formats as
     * 00:00:00 and parsed text maps straight to seconds.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

    @FXML
    private MenuItem mitem_setFontSize;

    @FXML
    private CheckBox chckbxPwEnabled;

    @FXML
    private ChoiceBox<String> choiceBox;

    @FXML
    public TextField countdown;

    @FXML
    private Button btnStart;

    @FXML
    private PasswordField fieldPassword;

    @FXML
    private Button btnStop;

    @FXML
    private Menu menuTime;

    @FXML
    private CheckMenuItem mitem_keepProgramsOpen;

    public void setInstance(Shutdown instance) {
        this.instance = instance;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        choiceBox.getItems().setAll(Arrays.asList(auswahl));
        choiceBox.getSelectionModel().selectFirst();
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        oldFontSize = countdown.getFont().getSize();
        defaultFontSize = oldFontSize;
    }

    @FXML
    private void handleTimeItem(ActionEvent event) {
        // Strips H from the item text and converts hours to seconds, e.g. 2H gives 7200, shown as
        // 02:00:00.
        setCountdown((Integer.parseInt(((MenuItem) event.getSource()).getText().replace("H", ""))) * 3600);
    }

    @FXML
    private void handleButtonStart(ActionEvent event) {
        // The password is read only here, so later key presses are compared against this value.
        passwort = fieldPassword.getText();
        btnStartEvent(false);
    }

    @FXML
    private void handleButtonStop(ActionEvent event) {
        btnStopEvent();
    }

    @FXML
    private void handlePWToggle(ActionEvent event) {
        fieldPassword.setDisable(!chckbxPwEnabled.isSelected());
    }

    @FXML
    private void handlePWInput(KeyEvent event) {
        // Runs on each key event, enabling stop only while the typed text matches the captured
        // password.
        btnStop.setDisable(!fieldPassword.getText().equals(passwort));
    }

    @FXML
    private void handleFontSizeItem(ActionEvent event) {
        // Text that is not a number leaves the size as it was.
        TextInputDialog dialog = new TextInputDialog(String.valueOf(countdown.getFont().getSize()));
        dialog.setTitle("Schriftgröße");
        dialog.setHeaderText("Schriftgröße:");
        dialog.showAndWait().ifPresent(groesse -> {
            try {
                setFontSize(Double.parseDouble(groesse));
            } catch (NumberFormatException e) {
            }
        });
    }

    public void setFontSize(double size) {
        countdown.setFont(new Font(countdown.getFont().getName(), size));
        // Remembered so the window resize listener can reapply it.
        oldFontSize = size;
    }

    /**
     * The first entry has a command on every OS, the rest only on Windows or an unrecognised OS,
     * which takes the default branch; otherwise, and for text not in auswahl, the empty string is
     * returned. The keep-programs menu item swaps /s for /sg and /r for /g.
     */
    public String getCommand(String selectedItem) {
        String cmd = "";
        if (selectedItem.equals(auswahl[0])) {
            switch (getOS()) {
                case "unix":
                    cmd = "sudo shutdown -h 0";
                    break;
                case "osx":
                    cmd = "sudo shutdown -h 0";
                    break;
                default:
                    cmd = "cmd.exe /C shutdown " + ((mitem_keepProgramsOpen.isSelected()) ? "/sg" : "/s") + " /t 0 /f";
                    break;
            }
        } else if (selectedItem.equals(auswahl[1])) {
            switch (getOS()) {
                case "unix":
                    break;
                case "osx":
                    break;
                default:
                    cmd = "cmd.exe /C shutdown " + ((mitem_keepProgramsOpen.isSelected()) ? "/sg" : "/s") + " /hybrid /t 0 /f";
                    break;
            }
        } else if (selectedItem.equals(auswahl[2])) {
            switch (getOS()) {
                case "unix":
                    break;
                case "osx":
                    break;
                default:
                    cmd = "cmd.exe /C shutdown " + ((mitem_keepProgramsOpen.isSelected()) ? "/g" : "/r") + " /t 0 /f";
                    break;
            }
        } else if (selectedItem.equals(auswahl[3])) {
            switch (getOS()) {
                case "unix":
                    break;
                case "osx":
                    break;
                default:
                    cmd = "cmd.exe /C shutdown /h /f";
                    break;
            }
        } else if (selectedItem.equals(auswahl[4])) {
            switch (getOS()) {
                case "unix":
                    break;
                case "osx":
                    break;
                default:
                    cmd = "rundll32.exe powrprof.dll,SetSuspendState Sleep";
                    break;
            }
        } else if (selectedItem.equals(auswahl[5])) {
            switch (getOS()) {
                case "unix":
                    break;
                case "osx":
                    break;
                default:
                    cmd = "cmd.exe /C shutdown /l /f";
                    break;
            }
        } else if (selectedItem.equals(auswahl[6])) {
            switch (getOS()) {
                case "unix":
                    break;
                case "osx":
                    break;
                default:
                    cmd = "rundll32.exe user32.dll, LockWorkStation";
                    break;
            }
        }
        return cmd;
    }

    public void setCountdown(String zeit) {
        // Long.valueOf throws NumberFormatException for text that is not a whole number.
        setCountdown(Long.valueOf(zeit));
    }

    /**
     * Formats a number of seconds as HH:mm:ss in UTC; getCountdown reverses it, so the two
     * round-trip. HH wraps each day, so 86400 shows as 00:00:00.
     */
    public void setCountdown(long zeit) {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(zeit * 1000);
        countdown.setText(sdf.format(time.getTime()));
    }

    /**
     * Parsed in UTC, the epoch milliseconds divided by 1000 are seconds since midnight, so
     * 01:30:00 gives 5400; text not in HH:mm:ss form throws ParseException.
     */
    public long getCountdown() throws ParseException {
        Calendar time = Calendar.getInstance();
        time.setTime(sdf.parse(countdown.getText()));
        return time.getTime().getTime() / 1000;
    }

    public static boolean isWindows(String os) {
        return os.contains("win");
    }

    public static boolean isMac(String os) {
        return os.contains("mac");
    }

    public static boolean isUnix(String os) {
        return (os.contains("nix") || os.contains("nux") || os.contains("aix"));
    }

    /**
     * Returns win, osx, unix or err; getCommand treats err like win.
     */
    public static String getOS() {
        // the checks above expect a lower-case name
        String os = System.getProperty("os.name").toLowerCase();
        if (isWindows(os)) {
            return "win";
        } else if (isMac(os)) {
            return "osx";
        } else if (isUnix(os)) {
            return "unix";
        } else {
            return "err";
        }
    }

    public void startCountdown(long zeit) {
        if (zeit >= 0) {
            // The command is fixed here, so a running countdown is unaffected by later changes to
            // the selection.
            command = getCommand(choiceBox.getSelectionModel().getSelectedItem());
            stop = false;
            th = new Thread() {

                @Override
                public void run() {
                    // Each value gets one sleep, so the command runs one second after 00:00:00
                    // appears; a start of 60 fires after about 61 seconds.
                    for (long i = zeit; i >= 0 && !stop && th == this; i--) {
                        try {
                            long rest = i;
                            Platform.runLater(() -> setCountdown(rest));
                            // At 10 and 5 seconds left the window is shown and raised.
                            if (i == 10 || i == 5) {
                                Platform.runLater(() -> {
                                    instance.stage.show();
                                    instance.stage.toFront();
                                    instance.stage.requestFocus();
                                });
                            }
                            Thread.sleep(1000);
                            // Rechecked after the sleep so a stop during the last second still
                            // prevents the command.
                            if (i == 0 && !stop && th == this) {
                                try {
                                    Runtime.getRuntime().exec(command);
                                } catch (IOException | IllegalArgumentException e) {
                                    e.printStackTrace();
                                }
                                // false: the command has run or failed, so no abort is sent.
                                Platform.runLater(() -> stopCountdown(false));
                                return;
                            }
                        } catch (InterruptedException e) {
                        }
                    }
                }
            };
            th.start();
        } else {
            // A negative time, as after a parse failure, goes straight to a cancelling stop.
            stopCountdown();
        }
    }

    public void stopCountdown() {
        stopCountdown(true);
    }

    /**
     * Touches controls, so it must run on the FX thread; the countdown thread reaches it through
     * Platform.runLater. With cancel, the abort command is executed.
     */
    public void stopCountdown(boolean cancel) {
        stop = true;
        if (cancel) {
            command = "cmd.exe /C shutdown /a";
            try {
                Runtime.getRuntime().exec(command);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Puts the last started time back in the field.
        setCountdown(countdownReset);
        menuTime.setDisable(false);
        chckbxPwEnabled.setDisable(false);
        btnStart.setDisable(false);
        btnStop.setDisable(true);
        fieldPassword.setDisable(false);
        countdown.setEditable(true);
        choiceBox.setDisable(false);
    }

    public void btnStartEvent(boolean override) {
        // With protection, the field is cleared so the password must be retyped; stop starts
        // disabled unless the captured password is empty, and handlePWInput enables it on a match.
        if (chckbxPwEnabled.isSelected() || override) {
            fieldPassword.clear();
            if (fieldPassword.getText().equals(passwort)) {
                btnStop.setDisable(false);
            }
        } else {
            fieldPassword.setDisable(true);
            btnStop.setDisable(false);
        }

        try {
            // Read, write and read again so countdownReset equals what the field shows: lenient
            // parsing takes 25:00:00 as 90000 seconds, which displays as 01:00:00 and reads back
            // as 3600.
            countdownReset = getCountdown();
            setCountdown(countdownReset);
            countdownReset = getCountdown();
        } catch (ParseException ex) {
            // Unparseable text aborts the start and restores the controls through stopCountdown.
            startCountdown(-1);
            return;
        }

        menuTime.setDisable(true);
        btnStart.setDisable(true);
        countdown.setEditable(false);
        choiceBox.setDisable(true);
        chckbxPwEnabled.setDisable(true);

        startCountdown(countdownReset);
    }

    public void btnStopEvent() {
        // With protection on, a press with non-matching text does nothing.
        if (chckbxPwEnabled.isSelected()) {
            if (fieldPassword.getText().equals(passwort)) {
                stopCountdown();
            }
        } else {
            stopCountdown();
        }
    }

}
