package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * RMS store whose records are identified by an int id written in the first 4 bytes of each record.
 */
public final class RecordStore2
{
    /**
     * Each record holds a 4-byte big-endian logical id followed by the payload. idMap maps logical
     * ids to RMS record ids.
     */
    private String          storeName       = null;                          // Name of the store.
    private RecordStore     store           = null;                          // The store.

    public int         maxId        = 0;                  // Maximum record id.
    private Hashtable  idMap          = new Hashtable(1);                     // Ids to record ids mappings.

    // Opens the database.
    public final boolean open( String storeName,
                               boolean create )
    {
        // State is cleared first. If the store cannot be opened, idMap stays null.
        this.maxId = 0;
        this.idMap = null;
        this.storeName = storeName;

        RecordEnumeration enRecords = null;

        // Open the store.
        if ( !this.ensureOpen( create ) )
            return false;

        try
        {
            // All record ids are collected before any record is read.
            enRecords = store.enumerateRecords( null, null, false );

            // Get the initial map size.
            this.idMap = new Hashtable( enRecords.numRecords() + 16 );

            // Collect all the record ids first.
            Vector vectRecords = new Vector( enRecords.numRecords() + 1 );

            while ( enRecords.hasNextElement() )
                vectRecords.addElement( new Integer( enRecords.nextRecordId() ) );

            for ( Enumeration enumKeys = vectRecords.elements(); enumKeys.hasMoreElements(); )
            {
                Integer recId = (Integer) enumKeys.nextElement();
                byte[] bytes = store.getRecord( recId.intValue() );
                ByteArrayInputStream byteStr = new ByteArrayInputStream( bytes );
                DataInputStream dataStr;
                // The first 4 bytes are the logical id. A record shorter than that throws, which
                // sends control to the catch below.
                int id = ( dataStr = new DataInputStream( byteStr ) ).readInt();

                maxId = ( maxId < id ? id : maxId );

                idMap.put( new Integer( id ), recId );
            }
        }
        catch ( Exception ex )
        {
            // Any read failure deletes and recreates the whole store empty, yet open still reports
            // success.
            this.reset();
            
            return true;
        }
        finally
        {
            if ( enRecords != null )
                enRecords.destroy();
        }

        return true;
    }

    // Ensures that the store is open.
    private synchronized boolean ensureOpen( boolean bCreate )
    {
        if ( store != null )
            return true;

        // Try to open the store.
        try
        {
            store = openStore( storeName, bCreate );
        }
        catch ( Exception ex )
        {
        }

        // If fails then no store.
        if ( store != null )
            return true;

        return false;
    }

    // Closes the database.
    public final synchronized void close()
    {
        if ( store != null )
        {
            try
            {
                store.closeRecordStore();
            }
            catch ( Exception ex )
            {
            }
            finally
            {
                store = null;
            }
        }
    }

    // Reopens the RecordStore.
    public final void reopen()
    {
        this.close();
        this.ensureOpen( true );
    }

    // Recalculates the maximum id.
    private void recalcMaxId()
    {
        // Starts at 0, so an empty map or only negative ids leave maxId at 0.
        maxId = 0;

        for ( Enumeration enumKeys = idMap.keys(); enumKeys.hasMoreElements(); )
        {
            int key = ( (Integer) enumKeys.nextElement() ).intValue();
            maxId = ( maxId < key ? key : maxId );
        }
    }

    // Resets the database.
    public final void reset()
    {
        maxId = 0;
        idMap = new Hashtable( 16 );

        this.close();
        // Deletes the whole store, so every record is lost, not just the map.
        deleteStore( storeName );

        this.ensureOpen( true );
    }

    // Reads a record.
    // ATTENTION: The first 4 bytes are ID so shall be skipped.
    private synchronized byte[] readRecord( int id )
    {
        // Find the record id.
        Integer idRec = (Integer) idMap.get( new Integer( id ) );
        if ( idRec == null || !this.ensureOpen( true ) )
            return null;

        byte[] bytes = null;

        try
        {
            bytes = store.getRecord( idRec.intValue() );
        }
        catch ( Exception ex )
        {
        }

        return bytes;
    }

    // Reads a record.
    public final byte[] getData( int id )
    {
        byte[] bytes = this.readRecord( id );

        // The length must exceed 4, so a record with no payload reads as null.
        if ( bytes != null &&  // Check the size. ID - 4 bytes.
              bytes.length > 4 )
        {
            byte[] data = new byte[ bytes.length - 4 ];
            System.arraycopy( bytes, 4, data, 0, bytes.length - 4 ); // Skip the ID
            return data;
        }

        return null;
    }

    // Reads a string.
    public final char[] getChars( int id )
    {
        byte[] bytes = this.readRecord( id );

        // The total length, and so the payload, must be even, since each char takes two bytes.
        if ( bytes != null &&  // Check the size. ID - 4 bytes.
              bytes.length > 4 &&  // The size must be even.
              ( bytes.length & 1 ) <= 0 )
        {
            return GeneralUtils.bytesToChars( bytes, 4, bytes.length - 4 ); // Skips the ID
        }

        return null;
    }

    // Writes chars to the RMS.
    public final boolean putChars( int id,
                                   char[] value )
    {
        byte[] bytes = null;

        if ( value != null )
            bytes = GeneralUtils.charsToBytes( value );

        return this.writeBytes( id, bytes, true );
    }

    // Reads a boolean.
    public final boolean getBoolean( int id )
    {
        byte[] bytes = this.readRecord( id );

        if ( bytes != null &&  // Check the size. ID - 4 bytes.
              bytes.length > 4 )
        {
            // Only a positive byte is true. putBoolean writes 1 or 0.
            if ( (int) bytes[ 4 ] > 0 )
                return true;
            else
                return false;
        }

        return false;
    }

    // Writes a boolean to the RMS.
    public final boolean putBoolean( int id,
                                     boolean value )
    {
        byte[] bytes = new byte[ 1 ];
        bytes[ 0 ] = (byte) 1;

        byte[] bytesOne = new byte[ 1 ];
        bytesOne[ 0 ] = (byte) 0;

        return this.writeBytes( id, value ? bytes : bytesOne, true );
    }

    // Reads an int.
    public final int getInt( int id )
    {
        byte[] bytes = this.readRecord( id );

        // Exactly 8 bytes are needed: 4 for the id and 4 for the int. Any other length returns 0,
        // the same as a stored 0.
        if ( bytes != null &&  // Check the size. (ID + 4) bytes.
              bytes.length == 8 )
        {
            return GeneralUtils.readInt( bytes, 4 );
        }

        return 0;
    }

    // Writes an int to the RMS.
    public final boolean putInt( int id,
                                 int value )
    {
        return this.writeBytes( id, GeneralUtils.intToBytes( value ), true );
    }

    // Reads a long.
    public final long getLong( int id )
    {
        byte[] bytes = this.readRecord( id );

        if ( bytes != null &&  // Check the size. (ID + 8) bytes.
              bytes.length == 12 )
        {
            return GeneralUtils.readLong( bytes, 4 );
        }

        return 0L;
    }

    // Writes an long to the RMS.
    public final boolean putLong( int id,
                                  long value )
    {
        return this.writeBytes( id, GeneralUtils.longToBytes( value ), true );
    }

    // Writes a record.
    // ATTENTION: The first 4 bytes are ID so needs to be passed as first argument.
    private synchronized boolean writeRecord( int id,
                                              byte[] data,
                                              boolean forceWrite )
    {
        // Find the record id.
        Integer idRec = (Integer) idMap.get( new Integer( id ) );

        // Null or empty data is refused. Without forceWrite, an existing id is not overwritten.
        if ( data == null || data.length <= 0 || ( !forceWrite && idRec != null ) || !this.ensureOpen( true ) )
            return false;

        boolean bSuc = false;

        if ( data != null )
        {
            try
            {
                // The old record is deleted before the new one is added, so each logical id maps
                // to one RMS record at most.
                if ( idRec != null )
                    store.deleteRecord( idRec.intValue() );
            }
            catch ( Exception ex )
            {
            }
        }

        try
        {
            int newId = store.addRecord( data, 0, data.length );

            // Map the new ID.
            idMap.put( new Integer( id ), new Integer( newId ) );

            // Max Id.
            maxId = ( maxId < id ? id : maxId );

            bSuc = true;
        }
        catch ( Exception ex )
        {
        }

        // The store is closed and reopened after every write.
        this.reopen();

        return bSuc;
    }

    // Writes a record.
    // ATTENTION: no need to append the id to the first 4 bytes.
    public final boolean putBytes( int id,
                                   byte[] data )
    {
        return this.writeBytes( id, data, true );
    }


    public final boolean writeBytes( int id,
            byte[] data,
            boolean forceWrite ){

        if ( data == null || data.length <= 0 )
                return false;
        
        // Append the Id to the first 4 bytes.
        byte[] arr = null;
        // For example, id 65537 with payload {1} is stored as 00 01 00 01 01.
        ByteArrayOutputStream byteArr = new ByteArrayOutputStream();
        DataOutputStream dataStr = new DataOutputStream( byteArr );

        try
        {
            dataStr.writeInt( id );
            dataStr.write( data );

            arr = byteArr.toByteArray();

            dataStr.close();
            byteArr.close();
        }
        catch ( IOException ex )
        {
        }

        return this.writeRecord( id, arr, true );
    }
    
    // Removes a record.
    public final synchronized void remove( int id )
    {
        // Find the record id.
        Integer recId = (Integer) idMap.get( new Integer( id ) );

        if ( recId == null )
            return;

        if ( !this.ensureOpen( true ) )
            return;

        try
        {
            store.deleteRecord( recId.intValue() );

            idMap.remove( new Integer( id ) );

            // maxId is recomputed only when the removed id was the maximum.
            if ( this.maxId == id )
                this.recalcMaxId();
        }
        catch ( Exception ex )
        {
        }

        this.reopen();

    }

    // Removes the records with the given ids.
    private synchronized void deleteRecords( Vector vectRecs )
    {
        if ( vectRecs.size() <= 0 || !this.ensureOpen( true ) )
            return;

        Enumeration enumKeys = vectRecs.elements();

        while ( enumKeys.hasMoreElements() )
        {
            Integer recordId = (Integer) enumKeys.nextElement();

            Integer id = (Integer) idMap.get( recordId );
            if ( id == null )
                continue;

            try
            {
                store.deleteRecord( id.intValue() );

                idMap.remove( recordId );
            }
            catch ( Exception ex )
            {
            }
        }

        // Runs after all deletions, so maxId reflects the ids that remain.
        this.reopen();
        this.recalcMaxId();
    }


    // Removes all records whose id has the 0x80000 flag set.
    public final void removeByMask( int flags )
    {

        Vector vectRecs = new Vector( 16 );

        // Find all the elements.
        for ( Enumeration enumKeys = idMap.keys(); enumKeys.hasMoreElements(); )
        {
            Integer idRec = (Integer) enumKeys.nextElement();

            // For example, id 0x80001 matches, while 65537 (0x10001) does not.
            if ( 0 != ( idRec.intValue() & 0x80000 ) )
                vectRecs.addElement( idRec );
        }

        this.deleteRecords( vectRecs );
    }


    // Opens a record store.
    public static RecordStore openStore( String name,
                                                boolean create ) throws RecordStoreException
    {
        RecordStore store = null;

        if ( name != null &&
             name.length() > 0 )
        {
            try
            {
                // Try to open.
                store = RecordStore.openRecordStore( name, create );
            }
            catch ( RecordStoreNotFoundException ex )
            {
                // Only reached when create is false and the store does not exist.
                return null;
            }
            catch ( RecordStoreException ex )
            {
                // On any other RMS failure, the store is deleted and opened once more. A second
                // failure other than not-found propagates.
                deleteStore( name );

                try
                {
                    store = RecordStore.openRecordStore( name, create );
                }
                catch ( RecordStoreNotFoundException nfex )
                {
                }
            }

        }

        return store;
    }

    // Checks if store exists.
    public static boolean exists( String storeName )
    {
        if ( storeName == null )
            return false;

        String[] names;

        if ( ( names = RecordStore.listRecordStores() ) != null )
        {
            // Names are matched ignoring case.
            for ( int i = 0; i < names.length; ++i )
                if ( storeName.equalsIgnoreCase( names[ i ] ) )
                    return true;
        }

        return false;
    }
    
    // Deletes a store.
    public static boolean deleteStore( String storeName )
    {
        try
        {
            // Also returns true when there was no store to delete.
            if ( exists( storeName ) )
                RecordStore.deleteRecordStore( storeName );
        }
        catch ( Exception ex )
        {
            return false;
        }

        return true;
    }

    // Reads the first record.
    public static synchronized byte[] readFirstRecord( String store,
                                                              int id )
    {
        RecordStore rs = null;

        try
        {
            if ( (rs = openStore( store, true )) == null ||
                  rs.getNumRecords() == 0 )
                return null;

            // Always reads RMS record 1. If that id is gone, the RMS exception is caught and null
            // is returned.
            return rs.getRecord( 1 ); 
        }
        catch ( RecordStoreException ex )
        {
        }
        finally
        {
            if ( rs != null )
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch ( Exception ex )
                {
                }
            }
        }

        return null;
    }

    // Writes the first record.
    public static synchronized int writeFirstRecord( byte[] data,
                                                            String store,
                                                            int id )
    {
        RecordStore rs = null;

        try
        {
            // An empty store gets a new record, and its id is returned. Otherwise record 1 is
            // overwritten and 1 is returned. Any RMS error gives -1.
            if ( (rs = openStore( store, true )).getNumRecords() <= 0 )
            {
                return rs.addRecord( data, 0, data.length );
            }
            else
            {
                rs.setRecord( 1, data, 0, data.length );

                return 1;
            }
        }
        catch ( RecordStoreException ex )
        {
        }
        finally
        {
            if ( rs != null )
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch ( Exception ex )
                {
                }
            }
        }

        return -1;
    }

}
