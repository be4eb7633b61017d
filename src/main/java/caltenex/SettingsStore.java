/*
 * Keeps ten player profiles, a ten-entry high score table, two byte flags and a Continue level in
 * one MIDP record store named Settings. Each public method first calls initRecords, which opens
 * the store and seeds it if it is empty. The method then reads or replaces one whole record by id
 * and ends with closeStore, so the static handle is only open during a single call. Profiles and
 * score entries are encoded as a UTF string followed by an int, and are decoded in that same
 * order. Every exception is caught, so reads fall back to default values and failed writes do
 * nothing.
 */
package caltenex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Record layout, with record ids starting at 1: ids 1 to 10 are profile slots, id 11 the high
 * score list, ids 12 and 13 two flags, id 14 the Continue level. Every public method opens the
 * store and closes it again before returning.
 */
public class SettingsStore {
    /**
     * Set by initRecords and reset to null by closeStore, so the next call reopens the store
     * rather than reusing a closed handle.
     */
    private static RecordStore recordStore = null;

    public static final int SLOT_COUNT = 10;//количество слотов

    /**
     * writeUTF writes a two-byte length and then the modified UTF-8 bytes, and writeInt adds four
     * big-endian bytes. On IOException the one-byte array {0} is returned instead.
     */
    private static byte[] serialize( Profile record ) {
        byte []data = { 0 };

        try {
            ByteArrayOutputStream dst = new ByteArrayOutputStream();
            DataOutputStream outd = new DataOutputStream( dst );
            outd.writeUTF( record.name );
            outd.writeInt( record.level );

            outd.close();
            data = dst.toByteArray();
        }
        catch( IOException e ) {
        }
        return data;
    }

    /**
     * Only an empty store is filled, and the order of the addRecord calls fixes the ids above: the
     * 10 slots, then scores, then flags 1, 1 and the Continue level 0. A failure partway leaves the
     * store partly filled, and it is never refilled since it is no longer empty.
     */
    private static void initRecords() {
        try {        

            // The handle is null after every closeStore, so each public call reopens the store
            // here, and true creates it if it does not exist.
            if( recordStore == null )
                recordStore = RecordStore.openRecordStore( "Settings", true );
        
            if( recordStore.getNumRecords() == 0 ) {

                // пустые записи
                byte []data = serialize( new Profile() );
                
                // All ten slots receive the same encoded default Profile bytes.
                for( int index = 0; index != SLOT_COUNT; ++index )
                    recordStore.addRecord( data, 0, data.length );

                // список рекордов
                data = new byte[1];
                data[0] = 0;

                ByteArrayOutputStream dst = new ByteArrayOutputStream();
                DataOutputStream outd = new DataOutputStream( dst );

                // Ten placeholder pairs, each a name and a zero score, in the layout that
                // loadHighScores reads and saveHighScores writes.
                for( int index = 0; index != SLOT_COUNT; ++index )
                {
                    String rec_name = "--------";
                    int rec_score = 0;
                    outd.writeUTF( rec_name );
                    outd.writeInt( rec_score );
                }

                outd.close();                
                data = dst.toByteArray();

                // list of high-scores
                recordStore.addRecord( data, 0, data.length );

                // флаги
                data = new byte[1];
                data[0] = 1;
                recordStore.addRecord( data, 0, data.length );
                recordStore.addRecord( data, 0, data.length );
                data[0] = 0;
                recordStore.addRecord( data, 0, data.length );
            }
        }
        catch( Exception e ) {
        }
    }

    public static Profile loadSetting( int slot )
    {
        initRecords();
        Profile result = new Profile();
        try {                
            // Slots count from 0, so slot 0 reads record 1 and slot 9 reads record 10. On any
            // failure the result keeps its defaults, apart from fields that were already read.
            byte []data = recordStore.getRecord( slot + 1 );            
            DataInputStream indata = new DataInputStream( new ByteArrayInputStream( data ) );

            result.name = indata.readUTF();
            result.level = indata.readInt();
            
            indata.close();
        }
        catch( Exception e ) {
        }
        // Placed after the catch so the store is closed on both success and failure.
        closeStore();
        return result;
    }

    public static void saveSetting( int slot, Profile record )
    {
        initRecords();
        try {                
            byte []data = serialize( record );		        
            // setRecord replaces the whole record, so the previous profile bytes are gone.
            recordStore.setRecord( slot + 1, data, 0, data.length );
        }
        catch( Exception e )
        {
        }
        closeStore();
    }

    private static void closeStore() {
        // закрываем базу данных
        try {
            if( recordStore != null )
            {
                recordStore.closeRecordStore();
                // Cleared so that initRecords opens the store again on the next call.
                recordStore = null;
            }
        }
        catch( Exception e ) {
        }
    }

    public static Vector loadHighScores()
    {
        initRecords();

        Vector result = new Vector();
        try {                
            byte []data = recordStore.getRecord( SLOT_COUNT + 1 );            
            DataInputStream indata = new DataInputStream( new ByteArrayInputStream( data ) );

            // Reads exactly ten pairs, giving a Vector that alternates a String name and an
            // Integer score, with 20 elements when the record is complete. If reading fails, only
            // the pairs read before the failure are kept.
            for( int index = 0; index != SLOT_COUNT; ++index )
            {
                String rec_name = indata.readUTF();
                int rec_score = indata.readInt();

                result.addElement( rec_name );
                result.addElement( new Integer( rec_score ) );
            }

            indata.close();
        }
        catch( Exception e ) {
        }
        closeStore();

        return result;
    }

    /**
     * Expects at least 20 elements alternating String and Integer, as loadHighScores returns them,
     * and writes only the first ten pairs.
     */
    public static void saveHighScores( Vector highScores )
    {
        initRecords();

        byte []data = { 0 };

        try {
            ByteArrayOutputStream dst = new ByteArrayOutputStream();
            DataOutputStream outd = new DataOutputStream( dst );
            
            for( int index = 0; index != SLOT_COUNT; ++index )
            {
                String rec_name = (String) highScores.elementAt( 2 * index );
                int rec_score = ((Integer)highScores.elementAt( 2 * index + 1 )).intValue();

                outd.writeUTF( rec_name );
                outd.writeInt( rec_score );
            }

            outd.close();
            data = dst.toByteArray();
        }
        catch( Exception e ) {
            // A Vector that is too short or holds the wrong element types ends up here. The store
            // is closed and record 11 is left as it was.
            closeStore();
            return;
        }

        try {
            recordStore.setRecord( SLOT_COUNT + 1, data, 0, data.length );
        }
        catch( Exception e )
        {
        }
        closeStore();
    }

    public static void setFlagOne( byte flag )
    {
        initRecords();

        byte []data = { 0 };
        data[0] = flag;
            
        try {
            // Record 12 holds the byte exactly as given, and getFlagOne reads it back.
            recordStore.setRecord( SLOT_COUNT + 2, data, 0, data.length );
        }
        catch( Exception e )
        {
        }
        closeStore();
    }
    public static byte getFlagOne()
    {
        initRecords();
        // Stays 0 if the record cannot be read, even though initRecords seeds this flag with 1.
        byte result = 0;
        try {                
            result = recordStore.getRecord( SLOT_COUNT + 2 )[0];
        }
        catch( Exception e ) {
        }
        closeStore();

        return result;
    }

    public static void setFlagTwo( byte flag )
    {
        initRecords();

        byte []data = { 0 };
        data[0] = flag;
            
        try {
            recordStore.setRecord( SLOT_COUNT + 3, data, 0, data.length );
        }
        catch( Exception e )
        {
        }
        closeStore();
    }
    public static byte getFlagTwo()
    {
        initRecords();
        // As with flag one, a failed read gives 0 instead of the seeded 1.
        byte result = 0;
        try {                
            result = recordStore.getRecord( SLOT_COUNT + 3 )[0];
        }
        catch( Exception e ) {
        }
        closeStore();

        return result;
    }

    public static void setContinueLevel( byte level )
    {
        initRecords();

        byte []data = { 0 };
        data[0] = level;
            
        try {
            // The Continue level is record 14, starting at 0.
            recordStore.setRecord( SLOT_COUNT + 4, data, 0, data.length );
        }
        catch( Exception e )
        {
        }
        closeStore();
    }
    public static byte getContinueLevel()
    {
        initRecords();
        // A failed read gives 0, the same value initRecords seeds, so it cannot be told apart from
        // a stored 0.
        byte result = 0;
        try {                
            result = recordStore.getRecord( SLOT_COUNT + 4 )[0];
        }
        catch( Exception e ) {
        }
        closeStore();

        return result;
    }
};
