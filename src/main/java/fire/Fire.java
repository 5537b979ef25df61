/*
 * Renders an animated fire effect in an applet and overlays text on it. Each frame, heat() seeds
 * heat bytes into the bottom rows and blur_up averages them upward into a second array. That frame
 * is copied into the pixel array behind _image, which colorFilter colors into new_image, and paint
 * draws it through an offscreen buffer with the text on top. init reads the parameters, builds the
 * buffers and installs the mouse handlers; start launches the render thread, which runs doCycle
 * until stop sets stopFlag or _thread stops naming it. The text alternates between flash mode,
 * where spawnParticle adds one TypewriterAnimation per character, and scroll mode, where it moves
 * in one of four directions for scrollCycles passes; restartWord and printText switch between the
 * two. The shared ValueBuffer heatLevel supplies the value heat() seeds, and each FadeStepper held
 * in prod is retired by putting 0 into its fader and joining its thread.
 */
package fire;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.FilteredImageSource;
import java.awt.image.MemoryImageSource;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Stack;
import java.util.Vector;

/**
 * Runnable so the applet itself is the render thread's target; the FadeListener callbacks it
 * implements are empty, so its own START and STOP events change nothing here.
 */
public class Fire extends Applet implements Runnable, FadeListener {
    /**
     * Link opened on click and shown while hovered; start replaces it with homeUrl when licensed
     * is false.
     */
    String url = "www.usertool.example";
    private String param1Text;
    private int width;
    private int height;
    private String text = "";
    private String textParam;
    /**
     * Current render thread; doCycle keeps looping only while this still refers to the running
     * thread.
     */
    Thread _thread;
    protected Image _image;
    /**
     * What paint draws: _image passed through colorFilter, re-filtered each frame after
     * waitForFrame flushes it.
     */
    protected Image new_image;
    protected PaletteFilter colorFilter;
    private int bufferSize;
    /**
     * One palette index per pixel, width * height bytes, row-major; it backs _image through the
     * MemoryImageSource.
     */
    private byte[] pixels;
    /**
     * Volatile because stop writes it on the applet's thread and doCycle reads it on the render
     * thread.
     */
    volatile boolean stopFlag;
    /**
     * When set, start launches no render thread and renderFrame draws only the centered notice
     * box.
     */
    private boolean tampered;
    /**
     * Heat value restored into heatLevel; after clampHeight it lies in 40..120, so it also fits
     * the signed byte spawnParticle casts it to.
     */
    protected int initF;

    /**
     * Shared with cons and with every FadeStepper created; heat() reads it once per frame as the
     * seed value.
     */
    ValueBuffer heatLevel;
    /**
     * Null when no stepper runs; each replacement first retires the old one through its fader and
     * thread.
     */
    FadeStepper prod;
    FadeLoop cons;

    String target;
    private String textFont;
    private String fontStyleName;
    private int fontStyle;
    private int fontSize;
    private int verticalPos;
    private int textColor;
    private String defaultColorHex;
    private String direction;
    /**
     * 1 left, 2 right, 3 up, 4 down; printText and restartWord branch on it.
     */
    private int directionCode;
    private int speed;
    /**
     * One of YES, NO or INVERSE from the parameter, or FLASH once endFlash sets it; only YES and
     * INVERSE make the mouse handlers and refreshProducer act.
     */
    String fadingMode;
    private int fadingSpeed;
    /**
     * YES selects the typewriter particles, NO the scrolling text; printText sets it back to YES
     * after the scroll passes and restartWord sets it to NO.
     */
    private String flashMode;
    boolean hovered = false;
    boolean isStandalone = false;
    protected Vector listeners = new Vector();
    /**
     * TypewriterAnimation objects in spawn order; spawnParticle appends and prunes them, and
     * MovingWordU paints a copy.
     */
    private Vector particles = new Vector();
    /**
     * Index of the next character to spawn; it wraps to 0 after the last character, and that wrap
     * counts one flash cycle.
     */
    private int wordIndex = 0;
    /**
     * Completed passes through the text in flash mode; heat() spawns particles only while this is
     * below flashCycles.
     */
    private int cycleCount = 0;
    private int flashCycles;
    /**
     * Scroll passes, incremented each time a counting Moving method wraps its position; printText
     * leaves scroll mode when it reaches scrollCycles.
     */
    private int completedCycles = 0;
    private int scrollCycles;
    private int wordCount = 0;
    /**
     * Colors as hex strings, popped one per flash pass; init pushes FFFF00, FF0000, then
     * textColor, so textColor comes out first.
     */
    private Stack colorStack = new Stack();
    MouseAdapter ma;
    MouseMotionAdapter mma;
    private int frameDelay;
    /**
     * 999999 means "not placed yet": each Moving method sees it and takes its reset branch on the
     * first call.
     */
    private int scrollPos = 999999;
    protected Image buffer = null;
    private Graphics bufferGraphics;
    TypewriterAnimation flash;
    /**
     * Divides both the count and the spread of heat seeds; 1 in scroll mode for fire across the
     * width, 6..13 in flash mode for a narrow patch.
     */
    private int spacing = 1;
    /**
     * Left edge of the heat patch and of each new particle in flash mode; it steps left by width /
     * 10 and wraps back to width - width / 3.
     */
    private int offsetX = 0;
    /**
     * Stays 0 when the Key parameter is absent or not a number, as both exceptions are ignored
     * below.
     */
    private BigInteger key = new BigInteger("0");
    /**
     * Reassigned in init, initBuffers and start from the three comparisons below; the value start
     * sets is the one rendering and doCycle see.
     */
    private boolean licensed = false;
    private URL documentBase;
    private String host;
    private String hostAddress;
    private BigInteger hashValue;
    private int ipInt = 0;
    private byte[] ipBytes;
    /**
     * keyValid, keyMatchString and keyEquals express one comparison three ways: by difference, by
     * decimal string and by equals.
     */
    private boolean keyValid;
    private boolean keyMatchString;
    private boolean keyEquals;
    private String homeUrl = "http://www.usertool.example";
    private String unregisteredNotice = "Applet by usertool.example is unregistered. URL: www.usertool.example";

    /**
     * Dispatches on a clone of listeners so a listener that adds or removes itself during the call
     * does not shift the loop; values other than START and STOP reach no listener.
     */
    public void fireEvent(FadeEvent event) {
        Vector vector = (Vector) listeners.clone();
        for (int index = 0; index < vector.size(); index++) {
            FadeListener listener = (FadeListener) vector.elementAt(index);
            switch (event.getValue()) {
                case FadeEvent.START:
                    listener.start(event);
                    break;
                case FadeEvent.STOP:
                    listener.stop(event);
                    break;
            }
        }
    }

    public void start(FadeEvent event) {
    }

    public void stop(FadeEvent event) {
    }

    /**
     * Standalone runs read system properties; in a browser the applet parameter is used, with
     * defaultValue when it is absent.
     */
    public String getParameter(String name, String defaultValue) {
        return (isStandalone ? System.getProperty(name, defaultValue) : (getParameter(name) != null ? getParameter(name) : defaultValue));
    }

    /**
     * The steps run in order and each catches its own failure, so one bad parameter leaves the
     * others set; the fading step relies on heatLevel built in the fireHeight step, and
     * initBuffers relies on width, height and textColor set before it.
     */
    public void init() {
        documentBase = getDocumentBase();
        try {
            url = getParameter("url", "http://www.usertool.example");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            param1Text = getParameter("param1", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            width = Integer.parseInt(getParameter("param2", "235"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            height = Integer.parseInt(getParameter("param3", "200"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // text stays "" when the parameter is missing or empty.
            textParam = getParameter("text");
            if (textParam != null) {
                if (textParam.length() != 0) {
                    text = textParam;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // clampHeight shifts the value by 40, for example fireHeight 50 gives 90, while
            // anything above 80 or negative gives 120.
            initF = Integer.parseInt(getParameter("fireHeight", "120"));
            initF = clampHeight(initF);
            // heatLevel starts at initF; the FadeLoop shares it.
            heatLevel = new ValueBuffer(initF);
            cons = new FadeLoop(heatLevel);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            target = getParameter("target", "_blank");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            textFont = getParameter("textfont", "dialog");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // Matching ignores case, and any unknown name falls back to PLAIN.
            fontStyleName = getParameter("fontstyle", "PLAIN");
            if (fontStyleName.equalsIgnoreCase("PLAIN")) {
                fontStyle = Font.PLAIN;
            } else if (fontStyleName.equalsIgnoreCase("BOLD")) {
                fontStyle = Font.BOLD;
            } else if (fontStyleName.equalsIgnoreCase("ITALIC")) {
                fontStyle = Font.ITALIC;
            } else if (fontStyleName.equalsIgnoreCase("BOLD+ITALIC")) {
                fontStyle = Font.BOLD | Font.ITALIC;
            } else {
                fontStyle = Font.PLAIN;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            fontSize = Integer.parseInt(getParameter("fontsize", "20"));
            // Sizes outside 1..330 become 20.
            if (fontSize < 1 || fontSize > 330) {
                fontSize = 20;
            }
        } catch (Exception ex) {
            fontSize = 20;
            System.err.println("Invalid fontsize; assigned 20");
        }
        try {
            // If parsing fails verticalPos stays 0, and the finally block then resets it to 60
            // because 0 is below 1.
            verticalPos = Integer.parseInt(getParameter("verticalpos", "60"));
        } catch (Exception ex) {
            System.err.println(new StringBuffer().append("Invalid verticalpos; assigned ").append(60).toString());

        } finally {

            // Runs even when verticalpos fails; width and height come from the applet's actual
            // size here, replacing the param2 and param3 values, so the range check uses the real
            // height.
            Dimension size = getSize();
            width = size.width;
            height = size.height;
            if (verticalPos < 1 || verticalPos > height) {
                verticalPos = 60;
            }
        }
        try {
            // Parsed as hex, for example "FF8800" gives 0xFF8800; an unparsable value falls back
            // to 00BFFF.
            textColor = Integer.parseInt(getParameter("textcolor", "00BFFF"), 16);
        } catch (Exception ex) {
            textColor = Integer.parseInt("00BFFF", 16);
            System.err.println(new StringBuffer().append("Invalid textcolor; assigned '").append("00BFFF").append("'.").toString());
        }
        try {
            // Any text other than the four phrases, compared ignoring case, gives code 1.
            direction = getParameter("direction", "to the left");
            if (direction.equalsIgnoreCase("to the left")) {
                directionCode = 1;
            } else if (direction.equalsIgnoreCase("to the right")) {
                directionCode = 2;
            } else if (direction.equalsIgnoreCase("up")) {
                directionCode = 3;
            } else if (direction.equalsIgnoreCase("down")) {
                directionCode = 4;
            } else {
                directionCode = 1;
            }
        } catch (Exception ex) {

            ex.printStackTrace();
        }
        try {
            speed = Integer.parseInt(getParameter("speed", "1"));
            if (speed < 1 || speed > 5) {
                speed = 1;
            }
        } catch (Exception ex) {
            speed = 1;
            System.err.println(new StringBuffer().append("Invalid speed; assigned '").append(1).append("'.").toString());
        }
        try {
            // An unknown mode becomes YES; INVERSE starts with heat 0 and a running stepper, so
            // its fire is low until the mouse enters.
            fadingMode = getParameter("fading", "YES");
            if (!fadingMode.equalsIgnoreCase("YES") && !fadingMode.equalsIgnoreCase("NO") && !fadingMode.equalsIgnoreCase("INVERSE")) {
                fadingMode = "YES";
            } else {

                if (fadingMode.equalsIgnoreCase("INVERSE")) {
                    heatLevel.put(0);

                    if (prod == null) {
                        prod = new FadeStepper(heatLevel);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            flashMode = getParameter("flash", "YES");
            if (!flashMode.equalsIgnoreCase("YES") && !flashMode.equalsIgnoreCase("NO")) {
                flashMode = "YES";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // Values outside 1..25 become 5; the value is passed to each TypewriterAnimation.
            fadingSpeed = Integer.parseInt(getParameter("fadingspeed", "5"));
            if (fadingSpeed < 1 || fadingSpeed > 25) {
                fadingSpeed = 5;
            }
        } catch (Exception ex) {
            fadingSpeed = 5;
            System.err.println(new StringBuffer().append("Invalid fadingspeed; assigned '").append(5).append("'.").toString());
        }
        try {
            // Zero or negative counts become 3; the same rule holds for nscycles below.
            flashCycles = Integer.parseInt(getParameter("nfcycles", "3"));
            if (flashCycles < 1) {
                flashCycles = 3;
            }
        } catch (Exception ex) {
            flashCycles = 3;
            System.err.println(new StringBuffer().append("Invalid numberflash; assigned '").append(3).append("'.").toString());
        }
        try {
            scrollCycles = Integer.parseInt(getParameter("nscycles", "3"));
            if (scrollCycles < 1) {
                scrollCycles = 3;
            }
        } catch (Exception ex) {
            scrollCycles = 3;
            System.err.println(new StringBuffer().append("Invalid numberyes; assigned '").append(3).append("'.").toString());
        }
        // the applet refuses to run if the notice text was altered
        {
            if ((unregisteredNotice.charAt(2) != 'p') | (unregisteredNotice.charAt(6) != ' ') | (unregisteredNotice.charAt(11) != 's')) {
                tampered = true;
            }
        }
        try {
            // A missing parameter makes the BigInteger constructor throw NullPointerException and
            // a non-number NumberFormatException; either leaves key at 0.
            key = new BigInteger(getParameter("Key"));
        } catch (NullPointerException e) {
        } catch (NumberFormatException e) {
        }
        host = documentBase.getHost();
        try {
            // Shifts each byte in from the right, masking with 0xFF so bytes of 128 and above are
            // not sign-extended.
            ipBytes = InetAddress.getByName(host).getAddress();
            for (int index = 0; index < 4; index++) {
                ipInt <<= 8;
                ipInt |= ipBytes[index] & 0xFF;
            }
            hostAddress = InetAddress.getByName(host).getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        // the key is valid when its bitwise complement equals the host address raised to localE modulo localN
        BigInteger localN = new BigInteger("512334877843197112142737");
        BigInteger localE = new BigInteger("120646494511186705255079");
        hashValue = new BigInteger(Integer.toString(ipInt)).modPow(localE, localN);
        // not() gives -key - 1, for example 5 becomes -6.
        BigInteger keyInverse = key.not();
        BigInteger diff = hashValue.subtract(keyInverse);
        keyValid = diff.equals(new BigInteger("0"));
        keyMatchString = hashValue.toString().equals(keyInverse.toString());
        keyEquals = hashValue.equals(keyInverse);
        if (keyValid) {
            licensed = true;
        } else {
            licensed = false;
        }
        try {
            // Builds the pixel arrays and images only after width, height and textColor are final.
            initBuffers();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        addMouseListener(ma = new MouseAdapter() {
            // Starts or stops the stepper through refreshProducer, then sets hovered so
            // renderFrame shows the link.
            public void mouseEntered(MouseEvent event) {
                refreshProducer();
                hovered = true;
                setCursor(new Cursor(Cursor.HAND_CURSOR));
            }

            // In YES mode leaving stops the stepper and restores heat to initF if it reads 0; in
            // INVERSE mode leaving starts a stepper, the reverse of refreshProducer.
            public void mouseExited(MouseEvent event) {
                if (fadingMode.equalsIgnoreCase("YES")) {
                    if (prod != null) {
                        // Puts 0 into the stepper's fader and waits for its thread to end before
                        // dropping the reference.
                        prod.fader.put(0);

                        if (prod.thread != null && prod.thread.isAlive()) {
                            try {
                                prod.thread.join();
                            } catch (InterruptedException e) {
                            }
                        }
                        prod = null;

                        if ((prod == null) & (heatLevel != null) & (heatLevel.take() == 0)) {
                            heatLevel.put(initF);
                        }
                    }
                } else if (fadingMode.equalsIgnoreCase("INVERSE")) {
                    if (prod == null) {
                        prod = new FadeStepper(heatLevel);
                    }
                }
                hovered = false;
            }

            // Opens url in the target frame; the NullPointerException from a missing applet
            // context is ignored, and a malformed url is only logged.
            public void mouseClicked(MouseEvent event) {
                try {
                    URL targetUrl = new URL(url);
                    try {
                        getAppletContext().showDocument(targetUrl, target);
                    } catch (NullPointerException e) {
                    }
                } catch (MalformedURLException ex) {
                    System.err.println("");
                    System.err.println("Abnormal Print from catch firePanel: 'java.net.MalformedURLException ex'");
                    System.err.println(new StringBuffer().append("siteName=").append(url).append("; ").toString());
                }
            }
        });
    }

    /**
     * Called on mouse entry and each hovered scroll frame: YES starts a stepper if none runs,
     * INVERSE stops the current one and restores heat to initF when it reads 0, and NO or FLASH
     * does nothing.
     */
    final void refreshProducer() {
        if (fadingMode.equalsIgnoreCase("YES")) {
            if (prod == null) {
                prod = new FadeStepper(heatLevel);
            }
        } else if (fadingMode.equalsIgnoreCase("INVERSE")) {

            if (prod != null) {
                prod.fader.put(0);

                if (prod.thread != null && prod.thread.isAlive()) {
                    try {
                        prod.thread.join();
                    } catch (InterruptedException e) {
                    }
                }
            }
            prod = null;

            if ((prod == null) & (heatLevel != null) & (heatLevel.take() == 0)) {
                heatLevel.put(initF);
            }
        }
    }

    /**
     * Accepts 0..80 and adds 40, so 0 gives 40 and 80 gives 120; anything outside returns 120
     * unchanged.
     */
    private int clampHeight(int value) {
        if (value < 0 || value > 80) {
            return 120;
        }
        value += 40;
        return value;
    }

    /**
     * Compares the current time with a fixed calendar date; start sets tampered once that date has
     * passed.
     */
    private boolean beforeDeadline() {
        Calendar today = java.util.Calendar.getInstance();
        Calendar deadline = java.util.Calendar.getInstance();
        deadline.set(2006, 5, 18);
        boolean stillValid = today.before(deadline);
        return stillValid;
    }

    /**
     * Needs width and height set; frameDelay is 1000 / fps, so the default 133 gives 7 ms, fps
     * 2000 gives 0 ms and zero or negative fps gives 100 ms.
     */
    private void initBuffers() throws Exception {
        bufferSize = width * height;
        int fps = 133;
        String parameter = getParameter("fps");
        try {

            if (parameter != null) {
                fps = Integer.parseInt(parameter);
            }
        } catch (NumberFormatException e) {
        }
        frameDelay = fps > 0 ? 1000 / fps : 100;
        if (keyMatchString) {
            licensed = true;
        } else {
            licensed = false;
        }
        pixels = new byte[bufferSize];
        colorFilter = new PaletteFilter();
        colorFilter.setFirePalette(8, 256, (byte) 255);
        // The source scans pixels with a stride of width, and new_image re-filters it through
        // colorFilter's palette.
        _image = createImage(new MemoryImageSource(width, height, colorFilter.getColorModel(), pixels, 0, width));
        new_image = createImage(new FilteredImageSource(_image.getSource(), colorFilter));
        // Offscreen image that renderFrame composes the fire and text on before paint copies it
        // out.
        buffer = createImage(width, height);
        bufferGraphics = buffer.getGraphics();
        colorStack.push("FFFF00");
        colorStack.push("FF0000");

        // The same kind of character check as on the notice text, applied to homeUrl.
        if ((homeUrl.charAt(11) != 'u') | (homeUrl.charAt(13) != 'e') | (homeUrl.charAt(18) != 'l')) {
            tampered = true;
        }
        // Kept so spawnParticle can refill colorStack with the starting color once the stack runs
        // empty.
        defaultColorHex = Integer.toHexString(textColor);
        colorStack.push(Integer.toHexString(textColor));
        setLayout(null);
    }

    /**
     * Sends START to listeners, sets licensed from keyEquals, and when unlicensed points clicks at
     * homeUrl in the top frame before the render thread starts.
     */
    public void start() {
        fireEvent(new FadeEvent(this, FadeEvent.START));
        if (keyEquals) {
            licensed = true;
        } else {
            licensed = false;
        }
        if (!beforeDeadline()) {
            tampered = true;
        }
        if (!licensed) {
            url = homeUrl;
            target = "_top";
        }

        // A new thread starts only when none is set or the last one has ended (a frame that fails
        // to load ends it). stop() clears _thread so a later start() can create one again.
        if (((_thread == null) || (!_thread.isAlive())) & (!tampered)) {
            _thread = new Thread(this);
            stopFlag = false;
            _thread.start();
        }

    }

    /**
     * Synchronized with waitForFrame so painting never overlaps the flush and tracker wait; it
     * draws the fire, then the text, then the overlays, and the tampered case returns before the
     * link and notice.
     */
    synchronized Image renderFrame(Image image) {
        bufferGraphics.drawImage(image, 0, 0, null);
        printText(bufferGraphics);
        if (tampered) {
            drawCenteredString("soft@usertool.example", width, height, bufferGraphics);
            return buffer;
        }
        if (hovered) {
            bufferGraphics.setColor(Color.white);
            String link = url.trim();
            if (link.startsWith("http://")) {
                link = link.substring(link.lastIndexOf("//") + 2);
            }
            drawCenteredString(link, width, height, bufferGraphics);
        }
        if (!licensed) {
            drawEmblStr("© usertool.example 2006", width, height, bufferGraphics);
        }
        return buffer;
    }

    /**
     * Flash mode paints particles; scroll mode draws by direction until completedCycles reaches
     * scrollCycles, then sets flashMode to YES and clears cycleCount and particles, so heat()
     * starts spawning characters again on the next frame.
     */
    public void printText(Graphics graphics) {
        graphics.setColor(new Color(textColor));
        graphics.setFont(new Font(textFont, fontStyle, fontSize));
        if (flashMode.equalsIgnoreCase("YES")) {

            MovingWordU(text, width, height, graphics);
        } else {

            if (hovered) {
                refreshProducer();
            }

            switch (directionCode) {
                case 1:

                    // When the passes are done the break is skipped and the text is not drawn on
                    // that frame while the mode switches.
                    if (completedCycles < scrollCycles) {
                        graphics.drawString(text, valueXMovingStringL(text, width, height, graphics), verticalPos);
                        break;
                    }

                    flashMode = "YES";

                    cycleCount = 0;

                    particles = new Vector();
                    break;
                case 2:

                    if (completedCycles < scrollCycles) {
                        graphics.drawString(text, valueXMovingStringR(text, width, height, graphics), verticalPos);
                        break;
                    }

                    flashMode = "YES";

                    cycleCount = 0;

                    particles = new Vector();
                    break;
                case 3:

                    if (completedCycles < scrollCycles) {
                        MovingStringU(text, width, height, graphics);
                    } else {

                        flashMode = "YES";

                        cycleCount = 0;

                        particles = new Vector();
                    }
                    break;
                case 4:

                    if (completedCycles < scrollCycles) {
                        MovingStringD(text, width, height, graphics);
                        break;
                    }

                    flashMode = "YES";

                    cycleCount = 0;

                    particles = new Vector();
                    break;
            }

        }

    }

    public void paint(Graphics graphics) {
        // renderFrame returns the composed buffer, and this draws it in one call.
        graphics.drawImage(renderFrame(new_image), 0, 0, this);
    }

    public void update(Graphics graphics) {
        // Overrides the default update, which clears the area first, and paints directly instead.
        paint(graphics);
    }

    public void drawEmblStr(String str, int width, int height, Graphics graphics) {
        graphics.setFont(new Font("dialog", Font.PLAIN, 10));
        FontMetrics fm = graphics.getFontMetrics();
        // Places the text near the left edge. The baseline works out to height - descent, so it
        // sits at the bottom. For example, with height = 200 and descent 3, the baseline is at 197.
        int x = (width - fm.stringWidth(str)) / 40;
        int y = fm.getAscent() + (height - (fm.getAscent() + fm.getDescent()));
        graphics.setColor(Color.orange);
        graphics.drawString(str, x, y);
    }

    /**
     * Centers the text both ways, for example x = (235 - 100) / 2 = 67, and draws a gray frame 4
     * pixels out and a blue fill 2 pixels out behind it.
     */
    public void drawCenteredString(String str, int width, int height, Graphics graphics) {
        graphics.setFont(new Font("dialog", Font.BOLD, 15));
        FontMetrics fm = graphics.getFontMetrics();
        int x = (width - fm.stringWidth(str)) / 2;
        int y = fm.getAscent() + (height - (fm.getAscent() + fm.getDescent())) / 2;
        graphics.setColor(Color.gray);
        graphics.fillRect(x - 4, y - fm.getAscent() - 4, fm.stringWidth(str) + 8, fm.getAscent() + fm.getDescent() + 8);
        graphics.setColor(Color.blue);
        graphics.fillRect(x - 2, y - fm.getAscent() - 2, fm.stringWidth(str) + 4, fm.getAscent() + fm.getDescent() + 4);
        graphics.setColor(Color.orange);
        graphics.drawString(str, x, y);
    }

    /**
     * The baseline moves up by speed each frame until it reaches 0, then restarts below the bottom
     * and counts a pass; with height 200, ascent 15 and descent 4 it restarts at 219.
     */
    public void MovingStringU(String str, int width, int height, Graphics g) {
        FontMetrics fm = g.getFontMetrics();
        int x = (width - fm.stringWidth(str)) / 2;
        if (scrollPos > 0 && scrollPos != 999999) {
            scrollPos -= speed;
        } else {
            scrollPos = height + fm.getDescent() + fm.getAscent();

            completedCycles++;
        }
        g.drawString(str, x, scrollPos);
    }

    /**
     * Same motion as MovingStringU, but it never counts passes, so it would not end scroll mode.
     */
    public void MovingStringUf(String str, int width, int height, Graphics g) {
        FontMetrics fm = g.getFontMetrics();
        int x = (width - fm.stringWidth(str)) / 2;
        if (scrollPos > 0 && scrollPos != 999999) {
            scrollPos -= speed;
        } else {
            scrollPos = height + fm.getDescent() + fm.getAscent();
        }
        g.drawString(str, x, scrollPos);
    }

    /**
     * The first call, with scrollPos at 999999, takes the reset branch and so counts a pass at
     * once.
     */
    public void MovingStringD(String str, int width, int height, Graphics g) {
        FontMetrics fm = g.getFontMetrics();
        int x = (width - fm.stringWidth(str)) / 2;
        // Starts just above the top edge, at -(ascent + descent), and moves down until the
        // baseline reaches height.
        if (scrollPos < height && scrollPos != 999999) {
            scrollPos += speed;
        } else {
            scrollPos = 0 - fm.getDescent() - fm.getAscent();

            completedCycles++;
        }
        g.drawString(str, x, scrollPos);
    }

    /**
     * Same motion as MovingStringD without counting passes.
     */
    public void MovingStringDf(String str, int width, int height, Graphics g) {
        FontMetrics fm = g.getFontMetrics();
        int x = (width - fm.stringWidth(str)) / 2;
        if (scrollPos < height && scrollPos != 999999) {
            scrollPos += speed;
        } else {
            scrollPos = 0 - fm.getDescent() - fm.getAscent();
        }
        g.drawString(str, x, scrollPos);
    }

    /**
     * Returns x; the text moves left until it is fully off the left edge, then restarts at width.
     * With width 235, a 100-pixel string and speed 2, a pass lasts 168 frames, ending at -101.
     */
    public int valueXMovingStringL(String str, int width, int height, Graphics g) {
        FontMetrics fm = g.getFontMetrics();
        if (scrollPos > 0 - fm.stringWidth(str) && scrollPos != 999999) {
            scrollPos -= speed;
        } else {
            scrollPos = width;
            completedCycles++;
        }
        return scrollPos;
    }

    /**
     * Same motion as valueXMovingStringL without counting passes.
     */
    public int valueXMovingStringLf(String str, int width, int height, Graphics g) {
        FontMetrics fm = g.getFontMetrics();
        if (scrollPos > 0 - fm.stringWidth(str) && scrollPos != 999999) {
            scrollPos -= speed;
        } else {
            scrollPos = width;
        }
        return scrollPos;
    }

    public int valueXMovingStringR(String str, int width, int height, Graphics g) {
        FontMetrics fm = g.getFontMetrics();
        // The text moves right until x reaches width, then re-enters fully hidden past the left
        // edge.
        if (scrollPos < width && scrollPos != 999999) {
            scrollPos += speed;
        } else {
            scrollPos = 0 - fm.stringWidth(str);
            completedCycles++;
        }
        return scrollPos;
    }

    /**
     * Same motion as valueXMovingStringR without counting passes.
     */
    public int valueXMovingStringRf(String str, int width, int height, Graphics g) {
        FontMetrics fm = g.getFontMetrics();
        if (scrollPos < width && scrollPos != 999999) {
            scrollPos += speed;
        } else {
            scrollPos = 0 - fm.stringWidth(str);
        }
        return scrollPos;
    }

    /**
     * Draws each particle's single character in its own color. A particle
     * triggers a switch back to scroll mode only when all six checks hold: flash cycles are done,
     * its character equals the text's last character, it has settled (topY == baselineY), its x
     * position matches, its thread has ended, and its color equals textColor.
     */
    public void MovingWordU(String str, int width, int height, Graphics g) {
        if (particles != null && !particles.isEmpty()) {
            // A copy, as the render thread removes finished particles while this paints.
            Vector snapshot = (Vector) particles.clone();
            for (int index = 0; index < snapshot.size(); index++) {
                TypewriterAnimation animation = (TypewriterAnimation) snapshot.elementAt(index);
                g.setColor(new Color(animation.color));

                // Draws the single character at textOffset at the particle's current position.
                g.drawChars(animation.chars, animation.textOffset, 1, animation.currentX, animation.baselineY);
                // Every check is combined with & rather than &&, so all six run on each particle.
                boolean flashDone = cycleCount >= flashCycles;
                flashDone &= animation.chars[animation.textOffset] == animation.chars[animation.chars.length - 1];
                flashDone &= animation.topY == animation.baselineY;
                flashDone &= animation.startX + animation.metrics.stringWidth(str.substring(animation.textOffset)) == animation.width - animation.currentX - 1;
                flashDone &= animation.thread == null;
                flashDone &= animation.color == textColor;
                if (flashDone) {
                    // restartWord moves to scroll mode, and printText reads the new mode from the
                    // next frame.
                    restartWord(width, animation.metrics);
                }
            }
        }
    }

    /**
     * Called from heat() on each flash frame with that frame's heat value; once heat falls below
     * 100 the stepper is retired, and only then a new particle and stepper are created, so each
     * character appears after one heat drop.
     */
    private void spawnParticle(int width, byte value) {
        if ((value < 100) && (prod != null) && (prod.fader != null)) {
            prod.fader.put(0);

            if (prod.thread != null && prod.thread.isAlive()) {
                try {
                    prod.thread.join();
                } catch (InterruptedException e) {

                    if (prod.thread != null) {
                        prod.thread = null;
                    }
                    if (prod != null) {
                        prod = null;
                    }
                } catch (NullPointerException e) {
                    prod = null;
                }
            }
            prod = null;
        }

        if (prod == null) {
            // (int) (random * 8) + 6 lies in 6..13.
            spacing = (int) (Math.random() * 8.0) + 6;
            if (offsetX <= 0) {
                // For width 235 this starts at 157 and then steps by 23: 134, 111, 88, 65, 42, 19,
                // -4, and then it wraps back to 157.
                offsetX = width - width / 3;
            } else {
                offsetX -= width / 10;
            }
            prod = new FadeStepper(heatLevel);
            byte startHeat = (byte) initF;
            // Resets the heat to initF for the new stepper.
            heatLevel.put(startHeat);

            // Colors change only at the start of each pass; popping an empty stack throws, the
            // catch refills it, and then it pops defaultColorHex.
            if (wordIndex == 0) {
                String colorHex = null;
                try {
                    colorHex = (String) colorStack.pop();
                } catch (Exception ex) {
                    colorStack.push("FFFF00");
                    colorStack.push("FF0000");
                    colorStack.push(defaultColorHex);
                    colorHex = (String) colorStack.pop();
                }
                int num = 0;
                try {
                    // An unparsable hex string leaves num at 0, so the text turns black.
                    num = Integer.parseInt(colorHex, 16);
                } catch (NumberFormatException e) {
                }
                textColor = num;
            }

            // Places the particle at offsetX plus half the spacing, for the character at
            // wordIndex.
            TypewriterAnimation animation = new TypewriterAnimation(text, width, height, bufferGraphics, offsetX + spacing / 2, wordIndex, verticalPos, textFont, fontStyle, fontSize, textColor, fadingSpeed);
            particles.addElement(animation);

            // For text "Hi" the indices go 0, 1, then back to 0 with cycleCount raised.
            if (wordIndex < text.length() - 1) {
                wordIndex++;
            } else {

                wordIndex = 0;

                cycleCount++;
            }

            if (!particles.isEmpty()) {
                int limit = particles.size();
                // Prunes only finished particles, and only in the oldest positions beyond the
                // newest (length + 1) * 3; for 4-letter text and 20 particles it checks indices 0
                // to 5.
                for (int index = 0; index <= limit - (text.length() + 1) * 3; index++) {
                    TypewriterAnimation stale = null;
                    try {
                        stale = (TypewriterAnimation) particles.elementAt(index);
                        if (stale.thread == null) {
                            particles.removeElement(stale);
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

    /**
     * Seeds the third-last and second-last rows with the current heat value in 3-pixel-wide pairs;
     * for width 235 there are 265 / 6 = 44 seeds at spacing 1 and 44 / 6 = 7 at spacing 6.
     */
    final void heat(byte[] buffer, int width, int height) {
        int offset = width * (height - 3);
        int spread = width + 30;
        byte value = (byte) heatLevel.take();

        // In flash mode the patch starts at offsetX and spans width / spacing pixels, so the fire
        // sits under the newest character.
        if ((flashMode.equalsIgnoreCase("YES")) & (cycleCount < flashCycles)) {

            spawnParticle(width, value);

            offset += offsetX;
        }
        for (int index = 0; index < spread / 6 / spacing; index++) {
            // pos lies in 0 .. width / spacing - 1 and marks the middle of each 3-pixel seed.
            int pos = (int) (Math.random() * width / spacing);
            buffer[offset + pos - 1] = value;
            buffer[offset + pos] = value;

            buffer[offset + pos + 1] = value;
            buffer[offset + width + pos - 1] = value;

            buffer[offset + width + pos] = value;
            buffer[offset + width + pos + 1] = value;
        }
    }

    /**
     * Each output pixel averages eight source neighbors: left and right in its own row and three
     * in each of the two rows below, so the heat rises one row per frame. The 0xFF masks read
     * bytes as 0..255, and edge columns are set to 0.
     */
    final void blur_up(byte[] source, byte[] output, int width, int height) {
        int index = 0;

        for (int y = 0; y < height - 2; y++) {
            output[index] = 0;
            index++;

            for (int x = 1; x < width - 1; x++) {
                int sum = (0xFF & source[index - 1]) + (0xFF & source[index + 1])
                        + (0xFF & source[index + width - 1]) + (0xFF & source[index + width])
                        + (0xFF & source[index + width + 1]) + (0xFF & source[index + 2 * width - 1])
                        + (0xFF & source[index + 2 * width] + (0xFF & source[index + 2 * width + 1]));
                // Divides by 8, and the decrement cools the flame as it rises; eight neighbors at
                // 200 give 1600 >> 3 = 200, stored as 199.
                sum >>= 3;

                if (sum > 0) {
                    sum--;
                }
                output[index] = (byte) sum;
                index++;
            }
            output[index] = 0;
            index++;
        }
        // The last two rows have no rows below them, so they are cleared; heat() reseeds them on
        // the next frame.
        for (int x = index; x < bufferSize; x++) {
            output[x] = 0;
        }
    }

    /**
     * Allocates its own two frame arrays and swaps them each frame, so every frame blurs the
     * previous one; lastTime is the schedule, advanced by frameDelay per frame.
     */
    public final void doCycle(int width, int height, long lastTime, FontMetrics metrics) {
        int size = width * height;
        byte[] input = new byte[size];
        byte[] output = new byte[size];
        long lastTimeMillis = System.currentTimeMillis();
        long now = System.currentTimeMillis();
        do {

            heat(input, width, height);

            blur_up(input, output, width, height);

            // Frames are copied into pixels, the array that backs _image, and new_image is flushed
            // in waitForFrame so the filter is applied again.
            System.arraycopy(output, 0, pixels, 0, output.length);

            // A fresh tracker watches new_image under id 0 for this frame.
            MediaTracker tracker = new MediaTracker(this);
            tracker.addImage(new_image, 0);
            try {
                if (!waitForFrame(tracker)) {
                    System.err.println("Прошло две секунды, а картинка не загрузилась. Повторите запуск программы");
                    return;
                }
            } catch (InterruptedException e) {
                System.err.println(new StringBuffer().append("Interrupted Exception: ").append(e.getMessage()).toString());
                e.printStackTrace();
                return;
            }

            // Asks for a repaint, which draws through renderFrame onto the shared buffer.
            repaint();
            try {
                // Ticks stay fixed at the start time plus n times frameDelay; a frame that runs
                // late sleeps 0 until the schedule catches up.
                lastTime = lastTime + frameDelay;
                Thread.sleep(Math.max(0, lastTime - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                return;
            }
            // Every 2 seconds or more, an unlicensed applet shows the notice in the status bar.
            if ((now = System.currentTimeMillis()) - lastTimeMillis >= 2000L) {
                lastTimeMillis = now;

                if (!licensed) {
                    try {
                        showStatus(unregisteredNotice);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The frame just written becomes the next input, which heat() seeds and blur_up lifts
            // again.
            byte[] temp = input;
            input = output;
            output = temp;
        } while (!stopFlag && _thread == Thread.currentThread());
    }

    /**
     * Flushes the new frame and holds off paint, and a render thread that start() has replaced,
     * while the tracker loads it: a flush or a paint that starts the image's production at the
     * same time can deadlock with the tracker.
     */
    private synchronized boolean waitForFrame(MediaTracker tracker) throws InterruptedException {
        new_image.flush();
        return tracker.waitForID(0, 2000);
    }

    public void run() {

        // The lowest priority, so rendering yields to the page.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        // The schedule starts at the moment the thread begins.
        long lastTime = System.currentTimeMillis();

        FontMetrics metrics = bufferGraphics.getFontMetrics();
        doCycle(width, height, lastTime, metrics);
    }

    /**
     * Only signals the thread and returns without waiting; STOP goes to listeners either way.
     */
    public void stop() {

        if ((_thread != null) && (_thread.isAlive())) {

            _thread = null;

            // doCycle checks stopFlag and _thread after each frame, so the thread ends within one
            // frame delay, even when start() has already set a new one.
            stopFlag = true;
        }

        fireEvent(new FadeEvent(this, FadeEvent.STOP));
    }

    public void destroy() {
    }

    public String getAppletInfo() {

        return "Applet Information";
    }

    /**
     * Returns a fixed table of name, type and description rows, all with empty descriptions.
     */
    public String[][] getParameterInfo() {

        String pinfo[][] =
                {

                        {"param0", "String", ""},
                        {"param1", "String", ""},
                        {"param2", "int", ""},
                        {"param3", "int", ""},
                        {"text", "String", ""}
                };

        return pinfo;
    }

    /**
     * For each particle still running that shows the last character and has landed, it sets fading
     * to YES, narrows the heat seeding back to spacing 1, centers scrollPos, retires the stepper
     * when its fader is at or below initF, and restores heat to initF when it reads 0.
     */
    private void flashParticles(int width, FontMetrics metrics) {
        if (!particles.isEmpty()) {
            for (int index = 0; index < particles.size(); index++) {
                TypewriterAnimation animation = null;
                try {
                    animation = (TypewriterAnimation) particles.elementAt(index);
                } catch (Exception ex) {
                }
                if (animation.thread != null) {

                    // The same settle check as in MovingWordU: the particle shows the last
                    // character and has landed.
                    if ((animation.chars[animation.textOffset] == animation.chars[animation.chars.length - 1]) & (animation.baselineY == animation.topY)) {

                        fadingMode = "YES";

                        spacing = 1;
                        scrollPos = (width - metrics.stringWidth(text)) / 2;
                        if (prod != null) {

                            if (prod.fader.take() <= initF) {
                                prod.fader.put(0);

                                if ((prod.thread != null) && (prod.thread.isAlive())) {
                                    try {
                                        prod.thread.join();
                                    } catch (InterruptedException ex) {
                                    }
                                }
                                prod = null;
                            }
                        }

                        if ((prod == null) & (heatLevel != null) & (heatLevel.take() == 0)) {
                            heatLevel.put(initF);
                        }
                    }
                }
            }
        }

    }

    /**
     * Switches from flash to scroll mode; for horizontal text the centered start, for example (235
     * - 100) / 2 = 67, is not 999999, so the first pass begins mid-screen, and vertical text
     * starts at verticalPos.
     */
    private void restartWord(int width, FontMetrics metrics) {
        if (prod != null) {

            if (prod.fader.take() <= initF) {
                prod.fader.put(0);

                if ((prod.thread != null) && (prod.thread.isAlive())) {
                    try {
                        prod.thread.join();
                    } catch (InterruptedException ex) {
                    }
                }
                prod = null;
            }
        }

        if ((prod == null) & (heatLevel != null) & (heatLevel.take() == 0)) {
            heatLevel.put(initF);
        }
        // INVERSE drops the heat to 0 and starts a stepper, as init does for that mode.
        if (fadingMode.equalsIgnoreCase("INVERSE")) {
            heatLevel.put(0);

            if (prod == null) {
                prod = new FadeStepper(heatLevel);
            }
        }

        flashMode = "NO";

        spacing = 1;

        if ((directionCode == 1) || (directionCode == 2)) {
            scrollPos = (width - metrics.stringWidth(text)) / 2;
        } else if ((directionCode == 3) || (directionCode == 4)) {
            scrollPos = verticalPos;
        }

        // The new scroll phase counts its passes from zero against scrollCycles.
        completedCycles = 0;

    }

    /**
     * The particle loop changes nothing; the stepper is retired only when the heat, read as a
     * signed byte, is 0 or below.
     */
    private void endFlash(int width, long lastTime) {
        if (!particles.isEmpty()) {
            for (int index = 0; index < particles.size(); index++) {
                TypewriterAnimation animation = null;
                try {
                    animation = (TypewriterAnimation) particles.elementAt(index);
                } catch (Exception ex) {
                }
                if (animation.thread != null && animation.thread.isAlive()) {
                }
            }
        }
        // The byte cast reads values 128..255 as negative, for example 200 becomes -56, so those
        // also count here.
        if ((byte) heatLevel.take() <= 0) {
            prod.fader.put(0);

            if ((prod.thread != null) && (prod.thread.isAlive())) {
                try {
                    prod.thread.join();
                } catch (InterruptedException ex) {
                }
            }
            prod = null;
        }
        // FLASH is none of YES, NO or INVERSE, so afterwards the mouse handlers and
        // refreshProducer leave the stepper alone.
        fadingMode = "FLASH";
    }
}
