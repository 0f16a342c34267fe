/*
 * Shows a file system browser as an implicit List. Each reload runs FileListTask on a new thread
 * and rebuilds the list through refresh: an "Up .." entry first, then sorted directories, then
 * sorted files. Exit returns to the previous screen. Choose and Browse store the highlighted name
 * and start FileSelectTask or FileOpenTask on new threads, which read the browser's state through
 * the static accessors. navigate moves currentPath and reloads. Any other command is passed to the
 * listener stored by the overridden setCommandListener.
 */
package app.ui;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

final class FileBrowser
    extends List
    implements CommandListener {

    /**
     * These commands are static and shared by every browser. Browse is the select command, so
     * pressing select on an entry opens it.
     */
    private static Command browseCommand = new Command("Browse", Command.OK,
        1);
    private static Command chooseCommand = new Command("Choose", Command.ITEM,
        2);
    private static Command exitCommand = new Command("Exit", Command.SCREEN, 2);
    /**
     * "/" means the list of file system roots. Any other value is a root-relative path ending in
     * '/', for example "root1/photos/", built from directory names that end in '/'.
     */
    private String currentPath = "/";
    private String selectedName;
    private Display display;

    private CommandListener listener;
    private Image upIcon = null;
    private Image dirIcon = null;
    private Image fileIcon = null;
    private String defaultPath = null;
    /**
     * Stays null until setTitle is called. The constructor passes its title straight to the List,
     * so while this is null, refresh puts the current path in the title bar.
     */
    private String title;

    private Displayable previous;

    public FileBrowser(final Display display, final Displayable previous, final String title, final String defaultPath) {
        super(title, List.IMPLICIT);
        this.display = display;
        this.previous = previous;
        this.defaultPath = defaultPath;
        // Calls the List method directly, because the override below only stores the external
        // listener and would not register this object.
        super.setCommandListener(this);

        setSelectCommand(browseCommand);
        addCommand(exitCommand);
        addCommand(chooseCommand);

        // If an icon cannot be loaded, the IOException is ignored; icons still null are appended
        // as null images, so those entries show text only.
        try {
            upIcon = Image.createImage("/images/up16.png");
            dirIcon = Image.createImage("/images/dir16.png");
            fileIcon = Image.createImage("/images/file.png");
        } catch (IOException e) {}

        // The file system is listed off the UI thread, and the list stays empty until the task
        // calls refresh.
        loadListAsync();
    }

    private void loadListAsync() {

        Thread t = new Thread(new FileListTask(this));
        t.start();
    }

    public final void commandAction(final Command command,
                                    final Displayable disp) {

        if (command.equals(exitCommand)) {
            display.setCurrent(previous);

        } else if (command.equals(chooseCommand)) { //chooseCommand

            final List browser = (List) disp;
            selectedName = browser.getString(browser.getSelectedIndex());
            // The name is stored before the task starts, because the task reads it through
            // getSelectedName.
            Thread t = new Thread(new FileSelectTask(this));
            t.start();

        } else if (command.equals(browseCommand)) { //browseCommand

            final List browser = (List) disp;
            selectedName = browser.getString(browser.getSelectedIndex());
            Thread t = new Thread(new FileOpenTask(this));
            t.start();

        } else { //other listeners

            // Commands that other code added to this screen reach the listener given to
            // setCommandListener.
            listener.commandAction(command, disp);
        }
    }

    public final void setTitle(final String s) {
        // Storing a custom title stops refresh from replacing it with the path.
        title = s;
        super.setTitle(s);
    }

    /**
     * An insertion sort by String.compareTo, which compares character codes, so uppercase names
     * sort before lowercase ones. Each name goes before the first larger one and after any equal
     * ones. For example, b, a, c gives [b], then [a, b], then [a, b, c].
     */
    private static void sortEntries(final Vector v) {
        final Vector sortedVector = new Vector(v.size());

        for (final Enumeration e = v.elements(); e.hasMoreElements(); ) {
            final String d = (String) e.nextElement();
            int i = 0;
            for (i = 0; i < sortedVector.size(); i++) {
                final String item = (String) sortedVector.elementAt(i);
                if (d.compareTo(item) >= 0) {
                    continue;
                }
                break;
            }
            sortedVector.insertElementAt(d, i);
        }
        // The caller's own Vector is refilled, so the caller sees the sorted order without a
        // return value.
        v.removeAllElements();
        for (int i = 0; i < sortedVector.size(); i++) {
            v.addElement(sortedVector.elementAt(i));
        }
    }

    public final void setCommandListener(final CommandListener commandListener) {
        this.listener = commandListener;
    }

    static void refresh(FileBrowser browser) {

        //if not using default at beginning
        if (browser.title == null && !"/".equals(browser.currentPath)) {
            browser.setListTitle(browser.currentPath);
        }

        Enumeration entries = null;
        FileConnection fc = null;
        browser.deleteAll();
        if ("/".equals(browser.currentPath)) {
            //root
            browser.append("Up ..", browser.upIcon);
            // At the root, the entries are the file system roots rather than the contents of a
            // directory.
            entries = FileSystemRegistry.listRoots();
        } else {
            try {
                fc = (FileConnection) Connector.open("file:///" +
                    browser.currentPath);
                entries = fc.list();
            } catch (IOException e) {}

            // If opening or listing fails, entries stays null and the list holds only "Up ..".
            browser.append("Up ..", browser.upIcon);
        }
        if (entries != null) {
            final Vector fileSet = new Vector();
            final Vector dirSet = new Vector();
            while (entries.hasMoreElements()) {
                final String entry = (String) entries.nextElement();
                // The listing marks directories with a trailing '/', and that is the only test
                // used to separate them from files.
                if (entry.endsWith("/")) {
                    dirSet.addElement(entry);
                } else {
                    fileSet.addElement(entry);
                }
            }
            sortEntries(fileSet);
            sortEntries(dirSet);
            for (final Enumeration dirs = dirSet.elements();
                 dirs.hasMoreElements(); ) {
                browser.append( (String) dirs.nextElement(),
                               browser.dirIcon);
            }
            for (final Enumeration files = fileSet.elements();
                 files.hasMoreElements(); ) {
                browser.append( (String) files.nextElement(),
                               browser.fileIcon);
            }
        }
        try {
            // The connection is closed only after its enumeration has been fully read.
            if (fc != null) {
                fc.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    //gets
    static Display getDisplay(FileBrowser browser) {
        return browser.display;
    }

    static String getCurrentPath(FileBrowser browser) {
        return browser.currentPath;
    }

    static String getSelectedName(FileBrowser browser) {
        return browser.selectedName;
    }

    static String getDefaultPath(FileBrowser browser) {
        return browser.defaultPath;
    }

    static Displayable getPrevious(FileBrowser browser) {
        return browser.previous;
    }

    //change dir
    static void navigate(FileBrowser browser, String selectedName) {

        // At the root "Up .." does nothing, and choosing a root such as "root1/" makes that the
        // whole path.
        if (browser.currentPath.equals("/")) {
            if (selectedName.equals("Up ..")) {
                return;
            } else {
                browser.currentPath = selectedName;
            }
        } else if (selectedName.equals("Up ..")) {
            // Searches for the '/' before the trailing one. For "root1/photos/" (length 13) the
            // search starts at index 11, finds 5 and gives "root1/". For "root1/" it finds
            // nothing, so the path returns to "/".
            int p = browser.currentPath
                .lastIndexOf('/', browser.currentPath.length() - 2);
            if (p != -1) {
                browser.currentPath = browser.currentPath.substring(0, p + 1);
            } else {
                browser.currentPath = "/";
            }
        } else {
            // The chosen name, which for a directory ends in '/', is appended to the current path.
            browser.currentPath += selectedName;
        }

        browser.loadListAsync();
    }

    //select entry
    static void chooseEntry(FileBrowser browser) {
        // Reports the choice to the external listener as browseCommand with this browser as the
        // screen; does nothing when no listener is set.
        if (browser.listener != null) {
            browser.listener.commandAction(browseCommand, browser);
        }
    }

    //sets the list title without storing it as the custom title
    private void setListTitle(final String s) {
        super.setTitle(s);
    }

}
