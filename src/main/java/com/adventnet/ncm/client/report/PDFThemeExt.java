package com.adventnet.ncm.client.report;

import com.lowagie.text.Font;
import java.awt.Color;
import com.adventnet.client.view.pdf.PDFTheme;

/**
 * A PDF theme that also hands out its fonts and colours, so the report renderers draw with the
 * theme's palette.
 */
public interface PDFThemeExt extends PDFTheme {

    /** The installation directory, under which the web application's images and themes lie. */
    String SERVER_HOME = System.getProperty("server.home", ".");

    Font getFont0();

    Font getFont1();

    Font getFont2();

    Font getFont3();

    Font getFont4();

    Font getLabelTxtFont();

    Font getLabelHeaderFont();

    Font getTitleHeaderFont();

    Color getthemeColor();

    Color getBgColor();

    Color getBorderColor();

    Color getBorderLightColor();

    Color getLabelTxtColor();

    Color getLabelBgColor();

    String getThemeDir();

    Color getTitleBgColor();

    Color getInnerTitleBgColor();

    Font getWhiteFont();

    Font getOrangeSmallTitleFont();

    Font getGreySmallTitleFont();

    Font getGreySmallFont();

    Font getSmallTitleFont();

    Color getInnerTableHeaderColor();
}
