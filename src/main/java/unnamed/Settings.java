package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Settings class for holding all configurable values
 */
public final class Settings
{
    public boolean showHints;
    private boolean enabled;
    public byte difficulty;
    public int dataSize;
    public boolean soundOn;
    public short level;
    public boolean musicOn;
    public boolean vibrationOn;
    public boolean fullScreen;
    public boolean showBackground;
    public boolean showGrid;
    public boolean debugMode;
    public boolean showFps;
    public byte speed;
    public boolean hapticOn;

    private static Settings instance;

    public static Settings getInstance()
    {
        if ( instance == null )
            Settings.instance = new Settings();

        return instance;
    }

    private Settings()
    {
        this.showHints = false;
        this.enabled = true;
        // These values stay in force when nothing is read. When load returns false, resetDefaults
        // replaces them and saves.
        this.difficulty = 3;
        this.dataSize = 8;
        this.soundOn = true;
        this.level = 4;
        this.musicOn = true;
        this.vibrationOn = false;
        this.fullScreen = false;
        this.showBackground = true;
        this.showGrid = true;
        this.debugMode = false;
        this.showFps = false;
        this.speed = 1;
        this.hapticOn = true;
        // load returns the first stored flag. save always writes true there, so any saved record
        // counts as loaded.
        final boolean loaded = this.load();
        
        if ( loaded == false )
            this.resetDefaults();
    }

    private boolean load()
    {
        // Settings live under logical id 65537 in db3.
        byte[] data = RecordStoreCache2.getDb3().getData( 65537 );

        boolean result = false;

        if ( data != null && data.length > 0 )
        {
            ByteArrayInputStream input = new ByteArrayInputStream( data );
            DataInputStream in = new DataInputStream( input );

            try
            {
                // The read order must match save() field for field; any change to one needs the
                // same change to the other.
                result = in.readBoolean();
                this.dataSize = in.readInt();
                boolean oldFlag = in.readBoolean();
                this.showHints = in.readBoolean();
                this.soundOn = in.readBoolean();
                final boolean showNetwork = in.readBoolean();
                WidgetRenderer.setShowNetwork( showNetwork );
                this.enabled = in.readBoolean();
                this.musicOn = in.readBoolean();
                short version = in.readShort();

                // Only levels 2 to 5 are kept, and only then are the next six booleans read.
                // Otherwise, later fields are read from those bytes.
                if ( version > 1 && version < 6 )
                {
                    this.level = version;
                    DeviceInfo.ready = in.readBoolean();
                    this.fullScreen = in.readBoolean();
                    // Discards the flag that save writes as false.
                    in.readBoolean();
                    this.showBackground = in.readBoolean();
                    this.showGrid = in.readBoolean();
                    this.vibrationOn = in.readBoolean();
                }

                // Records that end here take difficulty from the second flag: true gives 3, false
                // gives 0.
                if ( in.available() > 0 )
                    this.difficulty = in.readByte();
                else
                    this.difficulty = (byte) ( oldFlag == true ? 3 : 0 );


                // Debug.
                if ( in.available() >= 4 )
				{
					this.debugMode = in.readBoolean();
					this.showFps = in.readBoolean();
					this.speed = in.readByte();
                    this.hapticOn = in.readBoolean();
				}
            }
            catch ( Exception ex )
            {
                // Fields read before the failure keep their new values.
                ex.printStackTrace();
            }
            finally
            {
                try
                {
                    in.close();
                }
                catch ( Exception ex )
                {
                }

                try
                {
                    input.close();
                }
                catch ( Exception ex )
                {
                }
            }
        }

        return result;
    }
    
    public final void resetDefaults()
    {
        // Unlike the constructor's 8, this takes the plain font's size.
        this.dataSize = TextRenderer.fontPlain.getSize();
        this.difficulty = 3;
        this.soundOn = true;
        this.vibrationOn = false;
        this.musicOn = true;
        this.level = 4;
        WidgetRenderer.setShowNetwork( true );
        this.enabled = true;
        this.showHints = false;
        this.fullScreen = false;
        this.showBackground = true;
        this.showGrid = true;
        this.debugMode = false;
        this.showFps = false;
        this.speed = 1;
        this.hapticOn = true;

        this.save();
    }

    public final void save()
    {
        ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream( byteArrayOutput );

        try
        {
            // The payload is 24 bytes, stored as 28 with the 4-byte id prefix.
            out.writeBoolean( true );
            out.writeInt( this.dataSize );
            out.writeBoolean( true );
            out.writeBoolean( this.showHints );
            out.writeBoolean( this.soundOn );
            out.writeBoolean( WidgetRenderer.getShowNetwork() );
            out.writeBoolean( this.enabled );
            out.writeBoolean( this.musicOn );
            out.writeShort( this.level );
            out.writeBoolean( DeviceInfo.ready );
            out.writeBoolean( this.fullScreen );
            out.writeBoolean( false );
            out.writeBoolean( this.showBackground );
            out.writeBoolean( this.showGrid );
            out.writeBoolean( this.vibrationOn );
            out.writeByte( this.difficulty );

            // Debug.
            out.writeBoolean( this.debugMode );
            out.writeBoolean( this.showFps );
            out.writeByte( speed );
            out.writeBoolean( hapticOn );

            byteArrayOutput.flush();

            byte[] bytes = byteArrayOutput.toByteArray();

            RecordStoreCache2.getDb3().writeBytes( 65537, bytes, true );

        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                out.close();
            }
            catch ( Exception ex )
            {
            }

            try
            {
                byteArrayOutput.close();
            }
            catch ( Exception ex )
            {
            }
        }
    }

    public final boolean getEnabled()
    {
        return enabled;
    }

    public final void setEnabled( boolean selected )
    {
        this.enabled = selected;
    }

    public final void setShowHints( boolean selected )
    {
        this.showHints = selected;
    }
}
