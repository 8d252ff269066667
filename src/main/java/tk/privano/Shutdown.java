/*
 * Launches the JavaFX window from FXMLDocument.fxml and hands the controller a reference back to
 * this application so its countdown thread can raise the stage. Closing the window is blocked
 * while the controller's stop flag is false. A listener on width and height resizes the countdown
 * font as the window changes.
 */
package tk.privano;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class Shutdown extends Application {

    public Stage stage;
    public Parent root;
    public FXMLDocumentController controller;
    private static final double VERSION = 1.0;
    private static final String TITLE = "Shutdown";

    @Override
    public void start(Stage stage) throws Exception {
        this.stage = stage;

        FXMLLoader loader = new FXMLLoader(getClass().getResource("FXMLDocument.fxml"));
        root = loader.load();

        controller = loader.getController();
        controller.setInstance(this);
        stage.setTitle(TITLE);
        stage.getIcons().add(new Image("tk/privano/images/icon.png"));

        Scene scene = new Scene(root);

        stage.setScene(scene);
        stage.show();

        stage.setOnCloseRequest(event -> {
            if (!controller.stop) {
                event.consume();
            }
        });

        // At 1936 by 702 or larger the font becomes 482; smaller, a font above the default drops
        // to the default, otherwise oldFontSize is reapplied. Because setFontSize records every
        // size, a menu-chosen size above the default also falls back to the default on the next
        // resize.
        ChangeListener<Number> stageSizeListener = (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
            if (stage.getHeight() >= 702 && stage.getWidth() >= 1936) {
                controller.setFontSize(482);
            } else if (controller.countdown.getFont().getSize() > controller.defaultFontSize) {
                controller.setFontSize(controller.defaultFontSize);
            } else {
                controller.setFontSize(controller.oldFontSize);
            }
        };
        stage.widthProperty().addListener(stageSizeListener);
        stage.heightProperty().addListener(stageSizeListener);
    }

    public static void main(String[] args) {
        launch(args);
    }
}
