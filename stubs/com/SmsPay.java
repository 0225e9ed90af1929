// Stand-in for the SMS billing library's callback, which no registry serves.
package com;

import javax.microedition.lcdui.Graphics;

public interface SmsPay {
    void updateSmsPay(int result);

    void drawOther(Graphics graphics);

    void keyPointerOther();
}
