/*
 * Saves a running game to a pair of private app files, "sav.<name>.xml" for text and
 * "sav.<name>.bin" for binary data, and restores it from them. Saving writes a header and a game
 * tag, then lets the camera, chunk manager and tutorial write their own tags and bytes through
 * writeData and writeBinary. Loading opens both files, from app storage or first copied out of the
 * assets, and hands them to a background thread that parses the XML and rebuilds state tag by tag.
 * Objects then read their bytes through readBinDataSeek and readBinData. The stream fields and
 * both pointers are shared by save and load, so only one of them can run at a time.
 */
package hma.kingdomcraft;

import android.os.Environment;
import android.util.Log;

import dalvik.system.DexFile;

import hma.XmlRapidParser;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

public class SaveSystem {

    /**
     * Text side of the save being written; it is open only while save runs.
     */
    private OutputStream outStream = null;
    private OutputStream outBinStream = null;

    /**
     * Every binary write goes through this buffer, so it must be closed before its bytes reach the
     * file.
     */
    private BufferedOutputStream outBufferedBinStream = null;
    public InputStream inStream = null;
    public RandomAccessFile inBinStream = null;

    /**
     * pointerData counts the characters written to the XML; pointerBin is the byte offset in the
     * binary file, counting bytes written during a save and the read position during a load.
     */
    private int pointerData = 0;
    private int pointerBin = 0;

    /**
     * Maps a lowercase class name to a Saveable class; handleExtraTag looks up tag names here.
     */
    public Hashtable<String, Class> classes = new Hashtable<>();

    /**
     * Set to the wall-clock time in ms at the start of each save and of each stream load; -1 until
     * the first of them.
     */
    public long lastSave = -1; // last save point, not loading.
    /**
     * Opens the app's own code file as a dex and walks every entry name. Entries under this
     * package, subpackages included, are loaded with Class.forName. Those implementing Saveable
     * are stored under their lowercased simple name, so a class hma.kingdomcraft.Farm becomes key
     * "farm". An IOException here is only printed, which leaves the table empty or partly filled.
     */
    public SaveSystem(Util util) {

        String gamePackage = getClass().getPackage().getName();
        try {

            DexFile dexFile = new DexFile(util.context.getPackageCodePath());
            Enumeration<String> iter = dexFile.entries();
            Class tmpClass;
            while (iter.hasMoreElements()) {

                String entryName = iter.nextElement();
                try {
                    if (entryName.startsWith(gamePackage)) {

                        Class<Saveable> saveableClass = Saveable.class;
                        tmpClass = Class.forName(entryName);
                        if (saveableClass.isAssignableFrom(tmpClass)) {

                            Log.v("beta",entryName+","+tmpClass.getSimpleName());

                            // automatically get the short name from the class
                            // and immediately lowercase the class name to avoid doing it multiple times
                            String classShortName = tmpClass.getSimpleName().toLowerCase(Locale.ENGLISH);
                            // Two classes with the same simple name in different subpackages share
                            // one key, and the one enumerated later wins.
                            classes.put(classShortName,tmpClass);
                        }
                    }
                } catch (ClassNotFoundException e) {
                    // not a class we're looking for
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /*
        Implemented by game objects that write and read their own part of a saved game.
    */
    public interface Saveable {
        /**
         * Receives the node of the object's own tag; binary data is reached through the save's
         * read methods.
         */
        void load(Util util, SaveSystem save, XmlRapidParser.Node node) throws Exception;
        /**
         * Writes through the given save's writeData and writeBinary, whose pointers give the
         * offsets the object can record.
         */
        void save(Util util, SaveSystem save) throws Exception;
    }

    /**
     * Keys the class by its lowercased fully qualified name from getName, so
     * "hma.kingdomcraft.farm" rather than "farm". handleExtraTag finds it only for a tag with that
     * whole name, and registering the same name again replaces the entry.
     */
    public void registerClass(Class aClass) {
        String className = aClass.getName().toLowerCase(Locale.ENGLISH);
        Log.v("SaveSystem", "Registering class:" + className);
        classes.put(className,aClass);
    }
    /**
     * Returns without writing when there is no game to save: util is null, the player died,
     * gameType is empty, or camera or chunks are missing. The files are opened with MODE_PRIVATE
     * and replace any earlier save of the same name. lastSave is set even if writing later fails.
     */
    public void save(final Util util, String filename) {

        if (util == null || util.died || util.gameType.equals("") || util.camera == null || util.chunks == null) {
            return;
        }
        lastSave = System.currentTimeMillis();
        try {
            // Both pointers count from the start of the new files, so offsets that objects record
            // match positions in these files.
            pointerBin = 0;
            pointerData = 0;

            Log.v("SaveSystem", "Saving:" + filename + "," + Environment.getExternalStorageDirectory().getAbsolutePath());
            outStream = util.context.openFileOutput("sav."+filename+".xml", util.context.MODE_PRIVATE);
            outBinStream = util.context.openFileOutput("sav."+filename+".bin", util.context.MODE_PRIVATE);
            outBufferedBinStream = new BufferedOutputStream(outBinStream);

            outStream.write("<savegame application='castlecraft' version='1.1'>".getBytes());

            // These attribute names must match the ones read in the "game" case of load. There the
            // last three are optional and default to 0.
            outStream.write(("<game type='" + util.gameType + "' wavenumber='" + util.waveNumber +
                    "' wavetime='" + util.waveSecondsLeft +
                    "' waveogres='" + util.waveOgreCount +
                    "' warriordeaths='" + util.gameWarriorDeaths +
                    "' peasantdeaths='" + util.gamePeasantDeaths +
                    "' gamekills='" + util.gameKills +
                    "' />").getBytes());


            util.camera.save(util, this);
            util.chunks.save(util,this);

            // The tutorial must come after the chunk manager: the "chunkmanager" case of load sets
            // util.tutorial to null, which would discard a tutorial loaded before it.
            if(util.tutorial!=null){
                util.tutorial.save(util,this);
            }

            outStream.write("</savegame>".getBytes());
            // Closing the buffered wrapper flushes its pending bytes and also closes outBinStream,
            // so the next close has no further effect.
            outBufferedBinStream.close();
            outBinStream.close();
            outStream.close();
            outBinStream = null;
            outStream = null;

            Log.v("SaveSystem", "Saved:" + filename);
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
            // A save that fails after opening the files still closes them.
            try { outStream.close(); outBufferedBinStream.close(); } catch (Exception ignored) { }
        }
    }

    /**
     * On first use, copies the bundled pair of save files into app storage. An existing copy is
     * kept, so a later save under the same name takes precedence. It then starts loading on a
     * BackLoader thread. The returned true means only that the thread started, not that loading
     * succeeded. A failed copy returns null, and the file stream constructor then throws, which
     * leads to false.
     */
    public boolean loadFromAsset(Util util,String filename) {

        try {
            Log.v("SaveSystem", "Loading:"+filename);
            File inFile = copyFromAssets(util,"sav."+filename + ".xml",false);
            File inBinFile = copyFromAssets(util,"sav."+filename + ".bin",false);

            inStream = new FileInputStream(inFile);
            inBinStream = new RandomAccessFile(inBinFile,"r");

            // Load in another thread:
            new BackLoader(util,inStream,inBinStream);
            return true;

        } catch (Exception ex) {

            ex.printStackTrace();
            // The xml may be open while the binary file is missing: it is closed again.
            try { if (inStream != null) inStream.close(); } catch (IOException ignored) { }
        }

        return false;
    }

    /**
     * Reads the whole asset with one read into a buffer sized by available(), then writes it to a
     * private file of the same name. Returns that file, or null on any exception; overrite forces
     * a fresh copy.
     */
    private File copyFromAssets(Util util,String filename, boolean overrite) {
        try {
            File inBinFile = util.context.getFileStreamPath(filename);
            if(overrite || inBinFile == null || !inBinFile.isFile()) {
                InputStream in = util.context.getAssets().open(filename);
                OutputStream out = util.context.openFileOutput(filename, util.context.MODE_PRIVATE);
                byte[] buff = new byte[in.available()];
                in.read(buff);
                out.write(buff);
                out.close();
                in.close();
                System.gc();
                // The path is fetched again so that the returned File refers to the file just
                // written.
                inBinFile = util.context.getFileStreamPath(filename);
            }
            return inBinFile;
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return null;
    }

    /**
     * Same asynchronous behaviour as loadFromAsset, but the files are read from app storage. A
     * missing binary file makes RandomAccessFile throw, and the method returns false.
     */
    public boolean load(Util util, String filename) {

        try {
            Log.v("SaveSystem", "Loading:"+filename);
            inStream = util.context.openFileInput("sav."+filename+".xml");
            File inBinFile = util.context.getFileStreamPath("sav."+filename+".bin");
            inBinStream = new RandomAccessFile(inBinFile,"r");

            // Load in another thread:
            new BackLoader(util,inStream,inBinStream);
            return true;

        } catch (Exception ex) {

            ex.printStackTrace();
            // The xml may be open while the binary file is missing: it is closed again.
            try { if (inStream != null) inStream.close(); } catch (IOException ignored) { }
        }

        return false;
    }
    /**
     * The constructor clears wave state and scores on the caller's thread before the thread
     * starts, so no wave is active while loading runs and a map without a game tag starts at 0.
     */
    private class BackLoader extends Thread {

        private Util util;
        private InputStream inStream;
        private RandomAccessFile inBinStream;
        /**
         * All fields are assigned before start(), so run sees them. The thread starts itself, so
         * callers only construct it.
         */
        public BackLoader(Util util,InputStream inStream,RandomAccessFile inBinStream) {
            this.util=util;
            this.inStream=inStream;
            this.inBinStream=inBinStream;
            util.waveSecondsLeft = -1;
            util.waveNumber = 0;
            util.waveOgreCount = 0;
            util.camps = 0;
            util.gameKills = util.gamePeasantDeaths = util.gameWarriorDeaths = 0;
            // Maximum priority makes the thread favoured for scheduling while the loading screen
            // is shown.
            setPriority(Thread.MAX_PRIORITY);
            setName("BackLoader");
            start();
        }
        @Override
        public void run() {
            // The result of load is dropped. Clearing the fields afterwards lets the finished
            // thread object stop holding Util and the streams.
            load(util, inStream, inBinStream);
            util = null;
            inStream = null;
            inBinStream = null;
        }
    };
    /**
     * Runs on the BackLoader thread. It replaces util.screen with a ScreenLoading and advances its
     * progress to 0.1, 0.2 and then 0.95. On success util.screen is cleared at the end; on failure
     * the loading screen stays in place. The whole XML is read in one read sized by available().
     */
    public boolean load(Util util, InputStream inStream, RandomAccessFile inBinStream) {

        try {

            lastSave = System.currentTimeMillis();

            util.screen = new ScreenLoading(util);
            Log.v("SaveSystem", "Loading from file");

            ((ScreenLoading)util.screen).progress = 0.1f;

            this.inStream = inStream;
            this.inBinStream = inBinStream;
            // A new file starts at offset 0, whatever an earlier save or load left here.
            pointerBin = 0;
            byte[] xml = new byte[inStream.available()];
            inStream.read(xml);
            inStream.close();

            XmlRapidParser rapidXml = new XmlRapidParser(xml);
            XmlRapidParser.Node root = rapidXml.root;
            root.getNamedAttribute("version").toLowerCase(Locale.ENGLISH);
            root.getNamedAttribute("application").toLowerCase(Locale.ENGLISH);

            // Set for wave 1 first, so a file without a game tag keeps that spawn direction; a
            // game tag sets it again from the saved wave.
            util.stats.setupSpawnDirection(1);

            ((ScreenLoading)util.screen).progress = 0.2f;

            XmlRapidParser.Node node;
            // Tags are handled in document order, and names not listed in the switch are skipped.
            for (Iterator<XmlRapidParser.Node> itNode = root.children.iterator(); itNode.hasNext(); ) {

                node = itNode.next();
                switch (node.name) {

                    case "game":
                        util.gameType = node.getAttributes().get("type");
                        // wavenumber, wavetime and waveogres are required: parseInt throws on a
                        // missing value, which aborts the whole load.
                        util.waveNumber = Integer.parseInt(node.getAttributes().get("wavenumber"));

                        util.stats.setupSpawnDirection(util.waveNumber);

                        util.waveSecondsLeft = Integer.parseInt(node.getAttributes().get("wavetime"));
                        util.waveOgreCount = Integer.parseInt(node.getAttributes().get("waveogres"));
                        String attrib;

                        attrib = node.getAttributes().get("warriordeaths");
                        util.gameWarriorDeaths = attrib == null ? 0 : Integer.parseInt(attrib);

                        attrib = node.getAttributes().get("peasantdeaths");
                        util.gamePeasantDeaths = attrib == null ? 0 : Integer.parseInt(attrib);

                        attrib = node.getAttributes().get("gamekills");
                        util.gameKills = attrib == null ? 0 : Integer.parseInt(attrib);
                        break;
                    case "camera":
                        util.camera.load(util,this,node);
                        break;
                    // Resets the death flag, the house count and every world list before the new
                    // chunks are built, so the load fills empty collections. A game of type
                    // "tutorial" continues as "freeplay" with a fresh Tutorial. A later "tutorial"
                    // tag replaces that Tutorial.
                    case "chunkmanager":

                        util.died = false;
                        util.houseCount = 0;

                        util.bluePrints.clear();
                        util.platforms.clear();
                        util.workplaces.clear();


                        util.humans.clear();
                        util.warriors.clear();
                        util.ogres.clear();
                        util.resources.clear();

                        util.backgroundHandlers = null;
                        util.collisionLast = null;
                        util.dynBackgroundHandlers.clear();
                        util.tutorial = null;

                        if(util.gameType.equals("tutorial")){
                            util.gameType = "freeplay";
                            util.tutorial = new Tutorial(util);
                            util.tutorial.setup(util);
                        }
                        if (util.chunks!=null) {
                            // The old chunk manager is terminated before it is replaced.
                            util.chunks.terminate();

                        }



                        util.chunks = new ChunkManager();
                        util.chunks.load(util,this,node);
                        break;
                    case "tutorial":
                        util.tutorial = new Tutorial(util);
                        util.tutorial.load(util,this,node);
                        break;
                }
            }

            ((ScreenLoading)util.screen).progress = 0.95f;

            inBinStream.close();
            inStream.close();

            // Runs after every tag, so post-processing sees the restored camera, game values and
            // tutorial.
            util.chunks.postLoad(util);

            System.gc();
            Log.v("SaveSystem", "Loaded");
            util.screen = null;
            return true;

        } catch (Exception ex) {

            ex.printStackTrace();
            // A failed load still closes the binary file.
            try { inBinStream.close(); } catch (IOException ignored) { }
        }

        return false;
    }



    /***************************************************************************************************************
    * Binary saves
    ***************************************************************************************************************/


    public void readBinDataSeek(int offset) throws Exception {
        // Seeks only when the requested offset differs from the tracked position. This relies on
        // every read going through readBinData, which keeps pointerBin in step with the file. For
        // example, after 16 bytes are read from 0, a seek to 16 does nothing and a seek to 32
        // moves the file.
        if(offset != pointerBin) {
            pointerBin = offset;
            inBinStream.seek(offset);
        }
    }
    /**
     * Reads into data from index 0; data must hold at least length bytes.
     */
    public void readBinData(byte[] data,int length) throws Exception {

        pointerBin += length;
        inBinStream.read(data,0,length);

    }
    public void writeData(String data) throws Exception {

        outStream.write(data.getBytes());
        // The count is in String characters.
        pointerData += data.length();
    }
    public void writeData(byte[] data) throws Exception {
        outStream.write(data);
        pointerData += data.length;
    }

    /**
     * An object can call getPointerBin before writing to record where its bytes start, then pass
     * that offset to readBinDataSeek when loading.
     */
    public void writeBinary(byte[] data) throws Exception {

        outBufferedBinStream.write(data);
        pointerBin += data.length;
    }

    // uses reflection to handle extra tags (for game objects)
    public Saveable handleExtraTag(Util util, XmlRapidParser.Node node) throws Exception {

        String className = node.name.toLowerCase(Locale.ENGLISH);

        Class tmpClass = classes.get(className);
        if(tmpClass!= null) {

            try {

                Constructor initiator = tmpClass.getDeclaredConstructor(Util.class);
                Saveable saveable = (Saveable)initiator.newInstance(util);
                saveable.load(util,this, node);

                return saveable;

            } catch (Exception ex) {
                Log.e("SaveSystem","handleExtraTag: Cannot load "+className, ex);
            }
        } else {
            Log.e("SaveSystem","handleExtraTag: Cannot find class: "+className);
        }
        return null;
    }

    public int getPointerData() {
        return pointerData;

    }
    public int getPointerBin() {
        return pointerBin;
    }

}
