/*
 * Opens a 300 by 100 window under Qt-backed AWT with a label and a button. Each click increases a
 * counter and shows it in the label, and closing the window exits the program.
 */
package example;

import com.torbenix.qtawt.QtToolkit;
import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** The example: a Frame served by Qt, with a Label and a Button whose click changes the label. */
public class Hello {
    public static void main(String[] args) {
        // Called before any component is made, so that the frame and widgets get Qt peers.
        QtToolkit.loadAWT();
        Frame frame = new Frame("Qt AWT");
        Label label = new Label("Not clicked yet");
        Button button = new Button("Click me");
        // A one-element array holds the count, because the lambda may capture only effectively
        // final locals.
        int[] clicks = {0};
        button.addActionListener(e -> label.setText("Clicked " + (++clicks[0]) + " times"));
        frame.setLayout(new FlowLayout());
        frame.add(label);
        frame.add(button);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        frame.setSize(300, 100);
        frame.setVisible(true);
    }
}
