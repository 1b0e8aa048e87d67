package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Main loop, sending events to Screens.
 */
public final class Engine
implements Runnable
{

    // The engine instance.
    private static Engine instance = new Engine();

    // Main renderer.
    private Renderable renderer;

    // State identifier.
    private Theme scene;

    // List of Screens.
    private Vector objects;

    // The active Screen.
    private ViewController current;

    // Previous screen.
    private ViewController previous;

    // Paused flag.
    static boolean paused = false;

    /**
     * Monitor handed out by getLock; nothing in this class synchronizes on it.
     */
    private Object lock;

    // Names of the resources to serialize.
    private Vector names;

    // Active flag.
    public static boolean active = true;

    // Delay between frames.
    private static int frameDelay = EngineConfig.getDefaultFrameDelay();

    // Waiting object.
    static Object sleepLock = new Object();

    // Main loop running.
    private boolean running;

    /**
     * Runs once, when the static instance is created at class load. The screen list starts empty.
     */
    private Engine()
    {
        this.lock = new Object();
        this.running = true;
        this.renderer = new PageRenderer();
        this.scene = new ThemeRenderer();
        this.objects = new Vector( 0 );
    }

    // Starts rendering loops.
    public static void start2()
    {
        RequestLoader requestLoader = RequestLoader.getInstance();

        requestLoader.start();

        // Start the main thread.
        Thread thread = new Thread( instance, "" );
        // The loader is started before this thread. The thread only runs run(), which flushes the
        // previous screen and then waits on sleepLock.
        thread.start();
    }

    // Stops the engine and rendering.
    public static void stop()
    {
        // Each loader part is null-checked because it may not have been created yet. Any exception
        // is swallowed so the running flag and the wake-up below still happen.
        try
        {
            RequestLoader requestLoader = RequestLoader.getInstance();

            if ( requestLoader.requestQueue != null )
            {
                requestLoader.requestQueue.removeListener( requestLoader.configHolder );

                requestLoader.requestQueue.stop();
            }

            if ( requestLoader.statisticsReporter != null )
                requestLoader.statisticsReporter.stop();

            if ( requestLoader.taskQueue != null )
                requestLoader.taskQueue.cancelAll();

            requestLoader.stop();
        }
        catch ( Exception ex )
        {
        }

        // Must be cleared before notifyAll, so the woken loop sees false and leaves instead of
        // waiting again.
        instance.running = false;

        synchronized ( Engine.sleepLock )
        {
            Engine.sleepLock.notifyAll();
        }
    }

    // Returns the engine instance.
    public static Engine getInstance()
    {
        return instance;
    }

    public static Renderable getRenderer()
    {
        return instance.renderer;
    }

    public static void setDisplayFlag( final boolean enabled )
    {
        final SlideView slideView = instance.renderer.getScroller();

        slideView.enabled = enabled;
    }

    // Sets new scene (state).
    public static void setScene( final Theme scene )
    {
        // Check if we have active game.
        if ( Engine.instance.current != null )
        {
            // Compares the old scene with the new one before it is replaced. Every registered
            // screen gets the same flag. Without an active screen, only the scene is swapped.
            boolean different = Engine.instance.scene.differsFrom( scene );

            // Call this on each Screen to set if needs focus.
            final int count = Engine.instance.objects.size();

            for ( int i = 0; i < count; i++ )
                ( (ViewController) Engine.instance.objects.elementAt( i ) ).setFocused( different );
        }

        // Set the new scene (state).
        Engine.instance.scene = scene;
    }

    // Returns the current scene.
    public static Theme getScene()
    {
        return instance.scene;
    }

    // Adds new Screen.
    public static ViewController addObject( ViewListener listener, int param2, int param3, int param4 )
    {
        Browser obj;
        obj = new Browser( listener );
        // Configured before it is added, so update() never commits an unconfigured screen.
        obj.onPointer( param2, param3, param4 );
        instance.objects.addElement( obj );
        return obj;
    }

    // Set the active Screen.
    static void setCurrent( final ViewController current )
    {
        // Kept so the main loop flushes the outgoing screen on its next wake-up.
        Engine.instance.previous = Engine.instance.current;
        Engine.instance.current = current;
    }

    // Get the active Screen.
    static ViewController getCurrent()
    {
        return Engine.instance.current;
    }

    // Updates all registered Screens when the game loop is active.
    public static void update()
    {
        // Check if active.
        if ( Engine.instance.running )
        {
            // Commit all changes.
            int count = Engine.instance.objects.size();

            // For each screen, commit runs before remove(null).
            for ( int i = 0; i < count; i++ )
            {
                ( (ViewController) Engine.instance.objects.elementAt( i ) ).commit();
                ( (ViewController) Engine.instance.objects.elementAt( i ) ).remove( null );
            }
        }

        // Suspend the RequestLoader activities.
        RequestLoader requestLoader = RequestLoader.getInstance();

        // The storage flush runs even when the loop is stopped; it is then told it is suspended.
        boolean suspended = !Engine.instance.running;

        if ( requestLoader.storageManager != null )
            requestLoader.storageManager.flush( suspended );
    }

    // Ticks the current request from the queue if present.
    public static void tick()
    {
        // Check if a request is processing and if yes process it.
        RequestLoader requestLoader = RequestLoader.getInstance();

        if ( requestLoader.requestQueue != null &&
             requestLoader.requestQueue.cookieManager != null )
        {
            requestLoader.requestQueue.cookieManager.clear();
        }
    }

    // Mutes all running actions.
    public static void setMuted( final byte value )
    {
        // Mute engine.
        instance.scene.setAlpha( value );

        // Update the request loader flag.
        RequestLoader requestLoader = RequestLoader.getInstance();
        // Any non-zero value enables the loader, and only 0 disables it.
        requestLoader.enabled = ( value != 0x00 );
    }

    public static void registerStrings( String name, String[] values, String[] entries )
    {
        RequestLoader requestLoader = RequestLoader.getInstance();

        // Get the RuleInfo from ReplaceRules. Add if not found.
        RuleEntry ruleInfo;

        // An existing entry is updated in place. The arrays are stored as passed, not copied.
        if ( requestLoader.replaceRules.containsKey( name ) )
        {
            ruleInfo = ( (RuleEntry) requestLoader.replaceRules.get( name ) );
        }
        else
        {
            ruleInfo = new RuleEntry();
            requestLoader.replaceRules.put( name, ruleInfo );
        }

        ruleInfo.name = name;

        ruleInfo.values = values;
        ruleInfo.labels = entries;
    }

    // Registers an entry to AppendRules.
    public static void registerEntry( String name, short entryId, String restricted, String labelValueDelimiter, String labelsDelimiter )
    {
        RequestLoader requestLoader = RequestLoader.getInstance();

        // Get the Entry from AppendRules. Add if not found.
        RuleEntry ruleEntry;

        if ( requestLoader.appendRules.containsKey( name ) )
        {
            ruleEntry = (RuleEntry) requestLoader.appendRules.get( name );
        }
        else
        {
            ruleEntry = new RuleEntry();
            requestLoader.appendRules.put( name, ruleEntry );
        }

        ruleEntry.name = name;

        ruleEntry.index = 1; // The passed entry id is not used.
        ruleEntry.restricted = restricted;
        ruleEntry.valueLabelDelimiter = labelValueDelimiter;
        ruleEntry.labelValueDelimiter = labelsDelimiter;
    }

    // Main loop.
    public final void run()
    {
        // Run always.
        while ( running )
        {
            try
            {
                // Flush the previous Screen.
                if ( previous != null )
                    previous.flush();
                
                // Sleep.
                synchronized ( Engine.sleepLock )
                {
                    // Waits with no timeout. Only notifyAll on sleepLock, as in stop(), ends the
                    // wait. An interrupt is swallowed and the loop re-checks running.
                    Engine.sleepLock.wait();
                }

                if ( !running )
                    break;
            }
            catch ( final InterruptedException ex )
            {
            }
        }
    }

    // Get image from buffer.
    public static Image getImage( final String name )
    {
        Image image = null;

        final RequestLoader requestLoader = RequestLoader.getInstance();

        if ( name != null )
            image = requestLoader.imageCache.getImage( name );

        return image;
    }
    
    // Get the resource size.
    public static long getResourceSize( final String name )
    {
        long size = 0L;

        final RequestLoader requestLoader = RequestLoader.getInstance();

        if ( name != null )
        {
            // Returns 0 when the name is null, not cached, or has no data.
            ByteBlobRecord imageInfo = (ByteBlobRecord) requestLoader.imageCache.cache.get( name );

            // Get the record for the passed id.
            if ( imageInfo != null )
                if ( imageInfo.data != null )
                    size = (long) imageInfo.data.length;
        }

        return size;
    }
    
    // Get the resource bytes from cache.
    public static byte[] getResourceBytes( final String name )
    {
        byte[] bytes = null;

        final RequestLoader requestLoader = RequestLoader.getInstance();

        if ( name != null )
        {
            ByteBlobRecord imageInfo = (ByteBlobRecord) requestLoader.imageCache.cache.get( name );

            // Get the record for the passed id.
            if ( imageInfo != null )
                if ( imageInfo.data != null )
                    bytes = imageInfo.data;
        }

        return bytes;
    }

    // Removes a Screen.
    public static void removeObject( ViewController object )
    {
        if ( instance.objects != null && object != null )
        {
            // Save changes.
            object.save();

            // Remove the object.
            instance.objects.removeElement( object );

            // Cleared so the main loop does not flush a screen that has already been saved and
            // removed.
            if ( object == instance.previous )
                instance.previous = null;
        }
    }


    public final Object getLock()
    {
        return lock;
    }

    final void addName( final String name )
    {
        if ( names == null )
            names = new Vector();

        // Null and duplicate names are ignored; the order of first addition is kept.
        if ( name != null && !names.contains( name ) )
            names.addElement( name );
    }

    // Saves the comprising records.
    public final byte[] serializeNames()
    {
        // Layout: int count, then for each cached name a UTF name, an int length and the bytes.
        // For example, name "a" with 3 bytes gives 4 + (2 + 1) + 4 + 3 = 14 bytes.
        if ( names == null )
            names = new Vector( 0 );

        ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream();
        DataOutputStream dataOutputStr;
        byte[] bytes;
        String name;

        dataOutputStr = new DataOutputStream( byteArrayOutput );

        final Enumeration enumNames = names.elements();

        try
        {
            // The count.
            dataOutputStr.writeInt( names.size() );

            while ( enumNames.hasMoreElements() )
            {
                // Write name, length and bytes.
                if ( ( bytes = getResourceBytes( name = (String) enumNames.nextElement() ) ) != null )
                {
                    // The name.
                    dataOutputStr.writeUTF( name );

                    // The length.
                    dataOutputStr.writeInt( bytes.length );

                    // The bytes.
                    dataOutputStr.write( bytes );
                }
            }
        }
        catch ( IOException ex )
        {
        }

        // Writes go to memory. If an IOException occurs, whatever was written before it is
        // returned.
        return byteArrayOutput.toByteArray();
    }

    // Loads the resources comprised in the passed bytes.
    public static void loadResources( final byte[] bytes )
    {
        // Reads the layout written by serializeNames. Any failure stops reading silently, and
        // entries already recorded stay recorded.
        ByteArrayInputStream byteArrayInput = new ByteArrayInputStream( bytes );
        DataInputStream dataInputStr;

        // Read into the stream.
        dataInputStr = new DataInputStream( byteArrayInput );

        try
        {
            // Read the count.
            int count = dataInputStr.readInt();

            for ( int i = 0; i < count; i++ )
            {
                // Read the name.
                String name = dataInputStr.readUTF();

                // Read the length.
                int length = dataInputStr.readInt();

                // Read the bytes.
                byte[] data = new byte[ length ];

                dataInputStr.read( data );

                ( RequestLoader.getInstance() ).recordUrl( null, name, data, false );
            }
        }
        catch ( EOFException ex )
        {
        }
        catch ( final Exception ex )
        {
        }
    }

    public final byte[] serializeState()
    {
        return renderer.captureArgb();
    }

    public static void setFrameDelay( final int frameDelay )
    {
        Engine.frameDelay = frameDelay;
    }

    public static int getFrameDelay()
    {
        return frameDelay;
    }
}
