/*
 * Keeps one account's mail, folders and sync bookkeeping in record stores and mirrors part of it
 * in memory. Stores -1 to -4 hold the sync map, folder records, the sync id with the transaction
 * log, and queued operations. Each folder adds a header store keyed by its folder id and a body
 * store at folder id + 10000. The constructor opens the fixed stores and seeds them,
 * initFolderStores registers the folder stores, and loadMap rebuilds the two sync map hashtables.
 * User changes made while a sync is running are queued in store -4 and replayed by
 * processPendingTx.
 */
package unnamed;

import com.seven.client.Z7Socrates;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Most methods that change stores or the folder table are synchronized on this cache.
 * schedulePendingTx and processPendingTx also lock the store -4 object, always after this cache's
 * lock where both are held.
 */
public final class AccountDataCache implements SyncDataStore {
    private Logger log = Logger.getInstance();
    // store ids -1 .. -4 in this order
    private final String[] storeNames = { "Z7Sync", "Z7Folders", "Z7SyncTxLog", "Z7PendingTx" };

    /**
     * Per-folder store names join the account id, an underscore, the folder id and one of these
     * suffixes, so account 3, folder 1 gives "3_1Z7Headers" and "3_1Z7Messages".
     */
    private static String headerStoreSuffix = "Z7Headers";
    private static String messageStoreSuffix = "Z7Messages";

    /**
     * Both tables hold the same SyncMapItem objects, one keyed by an Integer sync id and one by
     * the native item identifier; addMapItem, updateMapItem and deleteMapItem keep them in step.
     */
    private Hashtable mapItemsById;
    private Hashtable mapItemsByNativeId;
    /**
     * Sync ids count downward from -1, and nextSyncId writes each new value to record 1 of store
     * -3.
     */
    private int currentSyncId;
    /**
     * Keys are the fixed ids -1 to -4, each folder id for its header store, and folder id + 10000
     * for its body store.
     */
    private AccountTable recordStores;
    private long storeTimeout = 10000;
    private int accountId;
    private Account account;

    /**
     * Keeps the order set by orderFolders, and UI code addresses folders by position in it
     * (folderIndex) as well as by folder id.
     */
    public AccountTable folders;
    public boolean indexingLoaded = false;
    /**
     * -1 means no failed send is being retried; onPackageDelivery raises it on each nack up to
     * maxRetries and resets it to -1 on success or give-up.
     */
    private int retryCount = -1;
    private static int maxRetries = 5;
    /**
     * Non-null while a replay of store -4 has been submitted and has not finished, which stops
     * schedulePendingTx from submitting a second one.
     */
    private PendingTask pendingTask = null;

    /**
     * First index position of the header window last returned by fetchHeaders, used to reuse
     * overlapping headers on the next call.
     */
    private int windowOffset = 0;
    private Vector syncListeners;
    /**
     * Holds the transaction log table under the key "tx_logs"; it is created by loadSyncCache, so
     * persistTxLog needs loadMap to have run first.
     */
    ObjectTable txLogs;

    /**
     * For account id 3 the loop opens "3Z7Sync" under -1, "3Z7Folders" under -2, "3Z7SyncTxLog"
     * under -3 and "3Z7PendingTx" under -4.
     */
    public AccountDataCache( Account acct ) throws RecordStoreFullException {
        this.mapItemsById = new Hashtable( 29 );
        this.mapItemsByNativeId = new Hashtable( 29 );
        this.accountId = acct.id;
        this.account = acct;
        recordStores = new AccountTable( storeNames.length );
        folders = new AccountTable();

        // Index i maps to key -(i + 1), so the order of storeNames fixes which store each negative
        // id refers to.
        for ( int i = 0; i < storeNames.length; ++i ) {
            log.info( "Getting persistent Store " + accountId + storeNames[ i ] );
            recordStores.put( -( i + 1 ), new PersistentStore( accountId + storeNames[ i ], storeTimeout ) );
        }

        this.syncListeners = new Vector();

        // Must follow the loop, since initStores reads stores -3 and -2 and may create folders
        // whose stores it registers.
        initStores();
    }

    /**
     * Rereads the folders from store -2 and registers a header and a body store for each,
     * replacing any store objects already put under those ids.
     */
    public final void initFolderStores() {
        folders = getFolders( true );

        for ( int i = 0; i < folders.size(); ++i ) {
            Folder f = ( Folder ) folders.elementAt( i );
            // The header store sits under the folder id itself, so folder ids and the negative
            // fixed ids never share a key.
            recordStores.put( f.folderId, new PersistentStore( headerStoreName( f.folderId ), storeTimeout ) );
            // mail stores are kept at folder id + 10000
            recordStores.put( f.folderId + 10000, new PersistentStore( messageStoreName( f.folderId ), storeTimeout ) );
        }
        log.debug( account.name + " cache init done" );
    }

    /**
     * Looks up a registered store by id; callers use the returned object directly, so the id must
     * have been registered by the constructor, initFolderStores or createFolderStores.
     */
    private PersistentStore getRecordStore( int storeId ) {
        return ( PersistentStore ) recordStores.get( storeId );
    }

    /**
     * Seeds stores -3 and -2 when they do not exist yet, then loads the folder table, on which
     * every folder lookup in this class depends.
     */
    private void initStores() throws RecordStoreFullException {
        PersistentStore recordStore = getRecordStore( -3 );
        if ( !recordStore.exists() ) {
            log.debug( "Initializing the sync Tx store." );

            // Creates an empty record 1 first, so that persistSyncId can overwrite it with
            // setRecord; the second empty add below becomes record 2, which holds the transaction
            // log.
            recordStore.addRecord( null, 0, 0 );

            currentSyncId = -1;
            persistSyncId();
            // Record 2 starts with no data; loadSyncCache turns a null record 2 into an empty log
            // table.
            recordStore.addRecord( null, 0, 0 );
        }

        // folder store
        recordStore = getRecordStore( -2 );
        // A missing folder store is seeded with four folders whose names come from the
        // "folder.inbox", "folder.outbox", "folder.sent" and "folder.drafts" strings, each saved
        // with its own header and body store.
        if ( !recordStore.exists() ) {
            log.debug( "Initializing Folder store" );

            Folder f = new Folder( ( short ) -1, ( short ) 1, ( short ) 0 );

            f.setName( Strings.get( "folder.inbox", account.locale, "Inbox" ) );
            // Only the first seeded folder is flagged as the default.
            f.isDefault = true;
            saveNewFolder( f, false, ( short ) 0 );

            f = new Folder( ( short ) -1, ( short ) 2, ( short ) 0 );
            f.setName( Strings.get( "folder.outbox", account.locale, "Outbox" ) );

            saveNewFolder( f, false, ( short ) 0 );

            f = new Folder( ( short ) -1, ( short ) 5, ( short ) 0 );
            f.setName( Strings.get( "folder.sent", account.locale, "Sent" ) );
            saveNewFolder( f, false, ( short ) 0 );

            f = new Folder( ( short ) -1, ( short ) 4, ( short ) 0 );
            f.setName( Strings.get( "folder.drafts", account.locale, "Drafts" ) );
            saveNewFolder( f, false, ( short ) 0 );
        }
        // Reloads from store -2 so the table holds deserialized folders in orderFolders order, not
        // the objects created above.
        folders = getFolders( true );
    }

    /**
     * Deletes every registered store, folder stores included; the entries stay in recordStores, so
     * later calls still find the store objects.
     */
    public final synchronized void flushStores() {
        int[] ids = recordStores.keys();

        for ( int i = 0; i < ids.length; ++i ) {
            getRecordStore( ids[ i ] ).deleteStore();
        }
    }

    /**
     * Closes every registered store without deleting its records.
     */
    public final synchronized void closeStores() {
        int[] ids = recordStores.keys();

        for ( int i = 0; i < ids.length; ++i ) {
            getRecordStore( ids[ i ] ).close();
        }
    }

    /**
     * Returns the cached table unless it is empty or refresh is set, in which case every record of
     * store -2 is deserialized again. A record that fails is logged and skipped, so the result may
     * hold fewer folders than the store.
     */
    public final synchronized AccountTable getFolders( boolean refresh ) {
        if ( folders == null ) folders = new AccountTable();

        // An empty cached table forces a reload even when refresh is false.
        if ( folders.size() == 0 || refresh ) {
            RecordEnumeration e = getRecordStore( -2 ).enumerateRecords();
            AccountTable temp = new AccountTable( e.numRecords() );

            while ( e.hasNextElement() ) {
                try {
                    Folder fd = ( Folder ) Serializer.deserialize( e.nextRecord() );
                    temp.put( fd.folderId, fd );
                    log.debug( "Folder got:" + fd.getName() );
                } catch ( InvalidRecordIDException ex ) {
                    log.error( "[AccountDataCache.getFolders]", ex );
                } catch ( RecordStoreNotOpenException ex ) {
                    log.error( "[AccountDataCache.getFolders]", ex );
                } catch ( SyncException ex ) {
                    log.error( "[AccountDataCache.getFolders]", ex );
                } catch ( IOException ex ) {
                    log.error( "[AccountDataCache.getFolders]", ex );
                } catch ( RecordStoreException ex ) {
                    log.error( "[AccountDataCache.getFolders]", ex );
                }
            }

            // The enumeration is released in the store wrapper and then destroyed, in that order,
            // before the table is replaced.
            getRecordStore( -2 ).releaseEnumeration();
            e.destroy();
            // The freshly read folders are reordered before they replace the cached table.
            folders = orderFolders( temp );
        }

        return folders;
    }

    // rearrange Folder in the order that top parent comes first and it
    // children next to it
    // expects that the parent folder either comes before in folder list or
    // the parent folder id is bigger than its own ID
    private static AccountTable orderFolders( AccountTable folders ) {
        // Each pass of the outer loop removes exactly one folder from the input and places it in
        // v, so the loop ends after one pass per folder. The resulting order of v becomes the
        // insertion order of the returned table.
        AccountTable temp = new AccountTable();
        Vector v = new Vector();
        boolean nextLoop = true;

        // Example: folders 1 and 3 with parent 0 and folder 7 with parent 3. Folder 1 is appended,
        // then 3, then 7, since 7's parent is already gone from the input and no placed folder
        // beats it, giving 1, 3, 7.
        while ( folders.size() > 0 ) {
            // move throuh folder from smallest to biggest
            Folder sf = ( Folder ) folders.elementAt( 0 );
            // Starts scanning from position 1 when the folder at position 0 still has its parent
            // in the input, so a parent is placed before its children where possible.
            int j = 1;

            // while larger id child and other children load next folder
            while ( sf.parentId != 0 && folders.containsKey( sf.parentId ) && j < folders.size() ) {
                sf = ( Folder ) folders.elementAt( j );
                j++;
            }

            nextLoop = false;
            // Inserts sf before the first placed folder that has a larger id, or whose id is above
            // sf's non-zero parent id; if none qualifies, sf is appended after the loop.
            for ( int i = 0; i < v.size(); i++ ) {
                Folder vf = ( Folder ) v.elementAt( i );
                // With folder 2 already placed and folder 4 under parent 1 arriving, 1 < 2 holds,
                // so folder 4 goes in front of folder 2, next to its parent's side of the list.
                if ( vf.folderId > sf.folderId ||
                                ( sf.parentId != 0 && sf.parentId < vf.folderId ) ) {
                    v.insertElementAt( sf, i );
                    folders.remove( sf.folderId );
                    nextLoop = true;
                    break;
                }
            }

            if ( !nextLoop ) {
                v.addElement( sf );
                folders.remove( sf.folderId );
            }
        }

        // The table is rebuilt from v so that position order in the result matches the computed
        // order.
        for ( int i = 0; i < v.size(); i++ ) {
            Folder sf = ( Folder ) v.elementAt( i );
            temp.put( sf.folderId, sf );
        }
        return temp;
    }

    /**
     * Assigns the record id the folder will get in store -2, writes the folder, creates its
     * stores, caches it, and then records a sync map item for it and notifies listeners with
     * operation 0. The map item is written only to store -1 and reaches the hashtables on the next
     * loadMap.
     */
    private synchronized void saveNewFolder( FolderBase f, boolean isChild, short offset ) throws RecordStoreFullException {
        int id = -1;
        // Taking the next record id before adding lets the saved bytes carry their own record id,
        // which saveFolder later uses to overwrite the same record.
        short folderId = ( short ) getRecordStore( -2 ).getNextRecordId();

        ( ( Folder ) f ).recordId = folderId;
        ( ( Folder ) f ).dirty = false;

        try {
            byte[] ar = Serializer.serialize( f );

            id = getRecordStore( -2 ).addRecord( ar, 0, ar.length );
            createFolderStores( ( Folder ) f );
        } catch ( IOException ex ) {
            log.error( "Not able to save folder " + f, ex );
        } catch ( SyncException ex ) {
            log.error( "Not able to save folder " + f, ex );
        }

        // The folder is cached under its folder id even when writing it failed in the try block
        // above.
        folders.put( ( ( Folder ) f ).folderId, f );
        // add item to be synced
        log.debug( "FolderAdded creating sync item for that" );
        // The map item's container id is the record id that addRecord returned, and -1 if the
        // write failed.
        SyncHelper helper = new SyncHelper( f );
        ItemIdentifier item = new ContainerId( id );
        SyncMapItem mapItem = new SyncMapItem( 0, ( ( Folder ) f ).folderId, item, null, helper.getFlags() );
        appendMapItem( mapItem );
        notifyListeners( mapItem, 0 );
    }

    /**
     * Opens or creates the folder's header store, writes the empty index as its first record, and
     * registers both folder stores. Because the index takes record 1, header records use other
     * ids, and record 1 is what loadFolderIndex and saveHeader read and rewrite.
     */
    private void createFolderStores( Folder f ) throws RecordStoreFullException {
        PersistentStore folderStore = new PersistentStore( headerStoreName( f.folderId ), storeTimeout );

        // The index record must come first, since the code reads and writes it as record 1.
        byte[] ar = Folder.emptyIndex();
        folderStore.addRecord( ar, 0, ar.length );
        recordStores.put( f.folderId, folderStore );
        recordStores.put( f.folderId + 10000,
                        new PersistentStore( messageStoreName( f.folderId ), storeTimeout ) );
    }

    /**
     * Overwrites the folder's own record in store -2 at folder.recordId; serialization or
     * full-store failures are printed and the caller is not told.
     */
    public final synchronized void saveFolder( Folder folder ) {
        try {
            byte[] ar = Serializer.serialize( folder );
            getRecordStore( -2 ).setRecord( folder.recordId, ar, 0, ar.length );
        } catch ( IOException ex ) {
            ex.printStackTrace();
        } catch ( SyncException ex ) {
            ex.printStackTrace();
        } catch ( RecordStoreFullException ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Unknown ids yield a label such as "Error-9" instead of failing, since the name is only used
     * in log lines.
     */
    private String getFolderName( int folderId ) {
        if ( !folders.containsKey( folderId ) ) { return "Error-" + folderId; }
        return ( ( Folder ) folders.get( folderId ) ).getName();
    }

    public final Folder getFolder( int index ) {
        return ( Folder ) folders.elementAt( index );
    }

    /**
     * Example: account 3, folder 5 gives "3_5Z7Headers".
     */
    private String headerStoreName( int folderId ) {
        return accountId + "_" + folderId + headerStoreSuffix;
    }

    private String messageStoreName( int folderId ) {
        return accountId + "_" + folderId + messageStoreSuffix;
    }

    // rebuild whole header's store
    public final synchronized void rebuildAllHeaders() {
        long beg = System.currentTimeMillis();

        // Keys are folder ids, so each folder's own header store is read.
        int[] foldersIds = folders.keys();
        for ( int i = 0; i < foldersIds.length; ++i ) {
            Folder folder = ( Folder ) folders.get( foldersIds[ i ] );
            this.loadFolderIndex( folder );
        }

        long t = System.currentTimeMillis() - beg;
        log.info( "Total header rebuild took " + t + "ms" );
    }

    /**
     * Loads the folder indices
     */
    private synchronized void loadFolderIndex( Folder f ) {
        // Record 1 of the folder's header store holds Folder.INDEX_SIZE fixed entries, each a
        // short header id followed by a long. A negative long marks a free id and any other value
        // is a date added to the folder's index under that id.
        int recordId = f.folderId;
        // The header store is keyed by folder id, so recordId here is that store key.
        byte[] rawData = getRecordStore( recordId ).getRecord( 1 );

        ByteArrayInputStream bais = new ByteArrayInputStream( rawData );
        DataInputStream dis = new DataInputStream( bais );

        int count = 0;
        short id = 0;
        try {

            // Each entry takes 2 + 8 = 10 bytes, so a record shorter than INDEX_SIZE entries ends
            // in an IOException and clears indexingLoaded.
            while ( count < Folder.INDEX_SIZE ) {
                id = dis.readShort();
                long cLong = dis.readLong();

                // Free ids collected here are what saveHeader later hands out as new header local
                // ids.
                if ( cLong < 0 ) {
                    f.freeIds.addElement( new Short( id ) );
                } else {
                    f.addIndex( cLong, id );
                }
                count++;
            }
            // The flag is shared by all folders, so after rebuildAllHeaders it reflects only the
            // last folder loaded.
            indexingLoaded = true;
        } catch ( IOException ex ) {
            log.error( "ADC.openIndexingData, Count:" + count + " id:" + id, ex );
            indexingLoaded = false;
        }
    }

    /**
     * Restores the sync id from record 1 of store -3, the transaction log from record 2, and the
     * sync map hashtables from every record of store -1. A failed sync id read falls back to -1,
     * and a missing or unreadable log becomes an empty table.
     */
    private synchronized void loadSyncCache() {
        PersistentStore ss = getRecordStore( -3 );

        try {
            // The sync id is read as an int from the first four bytes, as persistSyncId writes it.
            byte[] rawData = ss.getRecord( 1 );
            currentSyncId = ByteCodec.readInt( rawData, 0 );
        } catch ( Exception e ) {
            log.error( "ADC.rebuildSyncCache FAILED to read the stored sync id", e );
            currentSyncId = -1;
        }

        txLogs = new ObjectTable();
        AccountTable txLog = null;
        try {
            // Record 2 is null until persistTxLog has stored something, as seeded by initStores
            // and by clearTxLog.
            byte[] byteIds = ss.getRecord( 2 );
            if ( byteIds != null ) {
                txLog = ( AccountTable ) ObjectCodec.decode( byteIds );
            }
        } catch ( Exception e ) {
            log.error( "ADC.rebuildSyncCache FAILED to read the Sync Tx Log", e );
        }
        // The log table always exists after this point, so persistTxLog can encode it even on a
        // first run.
        if ( txLog == null ) {
            txLog = new AccountTable();
        }
        // rebuild the sync map
        PersistentStore mapStore = getRecordStore( -1 );
        txLogs.put( "tx_logs", txLog );

        SyncMapItem item;
        RecordEnumeration re = null;

        log.info( "[SYNC] Rebuilding sync cache..." );

        // The catch blocks sit outside the loop, so the first record that fails to read ends the
        // rebuild and later map records are not loaded.
        if ( ( re = mapStore.enumerateRecords() ) != null ) {
            try {
                while ( re.hasNextElement() ) {
                    byte[] ar = re.nextRecord();
                    item = ( SyncMapItem ) Serializer.deserialize( ar );
                    mapItemsById.put( new Integer( item.getSyncId() ), item );
                    mapItemsByNativeId.put( item.getNativeId(), item );
                }
            } catch ( InvalidRecordIDException ex ) {
                log.error( "ADC.rebuildSyncCache ", ex );
            } catch ( RecordStoreNotOpenException ex ) {
                log.error( "ADC.rebuildSyncCache ", ex );
            } catch ( RecordStoreException ex ) {
                log.error( "ADC.rebuildSyncCache ", ex );
            } catch ( SyncException ex ) {
                log.error( "ADC.rebuildSyncCache ", ex );
            } catch ( IOException ex ) {
                log.error( "ADC.rebuildSyncCache ", ex );
            }
        }

        mapStore.releaseEnumeration();

        log.debug( mapItemsByNativeId.size() + " items in sync cache" );
    }

    /**
     * Adds one serialized map item as a new record of store -1; errors are swallowed and the new
     * record id is not kept. For ItemId native ids that record id travels inside the ItemId as
     * mapRecordId, set by addItem and sendPendingMail from the store's next record id.
     */
    private synchronized void appendMapItem( SyncMapItem mapItem ) {
        PersistentStore map = ( PersistentStore ) recordStores.get( -1 );

        try {
            byte[] ar = Serializer.serialize( mapItem );
            // Assumes no other record was added to store -1 since the caller read getNextRecordId,
            // since otherwise the item's mapRecordId points at a different record.
            map.addRecord( ar, 0, ar.length );
        } catch ( IOException ex ) {
            return;
        } catch ( SyncException ex ) {
            return;
        } catch ( RecordStoreFullException ex ) {
            ex.printStackTrace();
            return;
        }
    }

    public final short getFolderIdAt( int index ) {
        return ( ( Folder ) folders.elementAt( index ) ).folderId;
    }

    /**
     * Fills a window of headers.length non-deleted headers starting at index position first of the
     * folder at folderIndex, reusing headers from the previous window where the two overlap. force
     * skips reuse and reloads every slot.
     */
    public final MailHeader[] fetchHeaders( MailHeader[] headers, int first,
                    int folderIndex, boolean force ) {
        short folderId = getFolderIdAt( folderIndex );
        Folder folder = ( Folder ) folders.get( folderId );

        MailHeader[] temp = new MailHeader[headers.length];

        account.markAccessed();

        // Each deleted header skipped shifts later headers one slot down, so the window stays
        // packed.
        int faults = 0; // deleted headers skipped

        // reuse the headers already loaded for the previous offset, where the two windows overlap
        if ( !force && Math.abs( first - windowOffset ) < temp.length ) {
            // Window moved forward. Example: length 10, old offset 5, new first 8: headers[3..9]
            // go to temp[0..6], and temp[7..9] stay null for the loop to fill.
            if ( windowOffset < first ) {
                System.arraycopy( headers, first - windowOffset, temp, 0,
                                temp.length - ( first - windowOffset ) );
            }
            else if ( windowOffset > first ) {
                // Window moved back. Example: length 10, old offset 8, new first 5: headers[0..6]
                // go to temp[3..9], and temp[0..2] are read from the store.
                System.arraycopy( headers, 0, temp, windowOffset - first, temp.length
                                - ( windowOffset - first ) );
            } else {
                // First element is already filled
                if ( headers[ 0 ] != null ) {
                    // Same offset with a filled first slot returns the caller's array unchanged
                    // and leaves windowOffset as it is.
                    return headers;
                }
            }
        }

        // Index position i + first is translated to a header id; slot i - faults is filled only
        // when still empty, so copied headers are not read again. An id of -1 leaves its slot
        // untouched.
        short headerId;
        // restore headers from stores
        for ( int i = 0; ( i - faults ) < temp.length; ++i ) {
            // get header id (index) from the folders ( mailIndex )
            headerId = folder.getIdAt( i + first );

            if ( headerId != -1 ) {
                if ( temp[ i - faults ] == null ) {
                    MailHeader gh = readHeader( headerId, folderId );

                    if ( !gh.deleted ) {
                        temp[ i - faults ] = gh;
                    } else {
                        faults++;
                    }
                }
            }
        }

        // remember the offset of this window
        windowOffset = first;

        // The new array is returned, so callers must replace their own array with it.
        return temp;
    }

    /**
     * Reads the body stored at record mdLocalId (a header's mailId) of the folder's body store.
     * Returns null when the record is empty or the bytes fail to deserialize.
     */
    public final MailMessage getMailBody( int mdLocalId, int folderId ) {
        MailMessage md = null;

        // Bodies live in the store registered at folder id + 10000.
        int lookupStoreId = folderId + 10000;

        log.debug( "[ADC] getting mail from " +
                        getRecordStore( lookupStoreId ).getName() + " with id "
                        + mdLocalId );

        try {
            byte[] ar = getRecordStore( lookupStoreId ).getRecord( mdLocalId );
            if ( ar == null ) return null;
            md = ( MailMessage ) Serializer.deserialize( ar );
        } catch ( SyncException ex ) {
            log.error( "Couldn't get mail from records localId=" + mdLocalId +
                            " folderId=" + folderId, ex );
        } catch ( IOException ex ) {
            log.error( "Couldn't get mail from records localId=" + mdLocalId +
                            " folderId=" + folderId, ex );
        }

        return md;
    }

    // update mail and header
    public final synchronized void saveMailUpdate( SyncMapItem mapItem, MailHeader remoteHeader, MailMessage remoteMd ) throws RecordStoreFullException {
        // The map item is left unchanged for headers in folder 4; the body and header are
        // rewritten in either case.
        if ( remoteHeader.folderId != 4 ) {
            updateMapItem( mapItem );
        }
        // mail
        writeMailBody( remoteHeader, remoteMd );
        // header
        updateHeader( remoteHeader );
    }

    /**
     * Overwrites the body record h.mailId in the body store of h.folderId. A full store is passed
     * to the caller, while serialization errors are only logged.
     */
    private synchronized void writeMailBody( MailHeader h, MailMessage md ) throws RecordStoreFullException {
        int storeId = h.folderId + 10000;
        int mdLocalId = h.mailId;
        try {
            byte[] ar = Serializer.serialize( md );

            // setRecord requires that the record already exists, so this only updates bodies saved
            // earlier by saveMailToFolder.
            getRecordStore( storeId ).setRecord( mdLocalId, ar, 0, ar.length );
            log.verbose( "Mail updated at id:" + mdLocalId + " store:" +
                            storeId + " delete:" + h.deleted );
        } catch ( IOException ee ) {
            log.error( "Couldn't set header data to headerstore", ee );
        } catch ( SyncException ee ) {
            log.error( "Couldn't set header data to headerstore", ee );
        }
    }

    /**
     * Stamps the message with the current time and a sender entry built from the account address,
     * then routes it. Folder 2 mail goes to the server, queued in store -4 while a sync runs;
     * every other folder is saved locally through saveMailToFolder, whose errors reach the caller.
     */
    public final synchronized void saveNewMail( MailHeader h, MailMessage md ) throws RecordStoreFullException, IOException, SyncException {
        md.setDate( new Date( System.currentTimeMillis() ) );
        md.addSender( new SenderInfo( 1,
                        account.address, "",
                        1 ) );

        // For folder 2 the header is not saved here; addRemoteItem saves the mail locally through
        // addItem, or the queued record is replayed later by processPendingTx.
        if ( h.folderId == 2 ) { // outbox
            try {
                if ( !isSyncActive() ) {
                    addRemoteItem( md );
                } else {
                    // The queued record is a type byte 1 followed by the serialized message, the
                    // layout case 1 of processPendingTx reads back.
                    PersistentStore txStore = getRecordStore( -4 );
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream( baos );
                    dos.writeByte( 1 );
                    Serializer.write( dos, md );
                    byte[] data = baos.toByteArray();
                    txStore.addRecord( data, 0, data.length );
                    schedulePendingTx();
                    log.debug( "Sync task is currently active, persisting and submitting task to process Pending TX." );
                }
            } catch ( Exception ex ) {
                log.error( "[AccountDataCache.saveNewMail]", ex );
            }
        } else {
            saveMailToFolder( md, h );
        }
    }

    /**
     * Ensures the message's folder has a free header id, deleting the folder's oldest mail if
     * needed. Returns false, so the mail is not stored, when every indexed mail is newer than this
     * one or the delete fails.
     */
    private boolean makeRoomFor( MailMessage md ) {
        int messageFolderId = md.getInt( MailFields.FOLDER_ID, -1 );

        Folder messageFolder = ( Folder ) folders.get( messageFolderId );
        // The folder comes from the message's FOLDER_ID field, which addItem sets just before
        // calling this.
        if ( messageFolder.freeIds.isEmpty() ) {
            if ( messageFolder.allNewerThan( md.getDate().getTime() ) ) { return false; }
            // make room for it by deleting the oldest message
            short indx = messageFolder.getOldestId();
            try {
                log.info( "[ADC] Making room for newer message (" +
                                messageFolder.folderId + "," + indx + ")" );
                deleteMailLocal( messageFolder.folderId, indx );
            } catch ( Exception ex ) {
                ex.printStackTrace();
                log.error( "[ADC] Error deleting local mail(" +
                                messageFolder.folderId + "," + indx + "):" + ex.getMessage() );
                return false;
            }
        }
        return true;
    }

    /**
     * Adds the body to the folder named by the message, builds a header pointing at it, and saves
     * the header, which assigns the header's local id that is returned. A full store while saving
     * the header also removes the new body record, so no body is left without a header.
     */
    private synchronized int saveMailToFolder( MailMessage md, MailHeader h ) throws RecordStoreFullException, IOException, SyncException {
        SyncHelper helper = new SyncHelper( md );
        // The target folder is read from the message, not from h, which only supplies download,
        // flag and operation status.
        short deliveryFolderId = ( short ) helper.getFolderId();

        log.info( "[ADC] Saving mail to folder " +
                        getFolderName( deliveryFolderId ) );

        PersistentStore mailStore = getRecordStore( deliveryFolderId + 10000 );

        short mailId = -1;
        MailHeader reH = null;
        try {
            // Records whether the body record was created, so the cleanup below deletes a body
            // only if one was added.
            byte isAppended = 0;
            try {
                byte[] ar = Serializer.serialize( md );
                // The body's record id becomes the header's mailId, linking the header to this
                // body.
                mailId = ( short ) mailStore.addRecord( ar, 0, ar.length );
                log.debug( "[ADC] Message saved to folder:" + getFolderName( deliveryFolderId ) +
                                " store:" + mailStore.getName() + " id:" + mailId );
                isAppended = 1;
                reH = new MailHeader( md, mailId, ( short ) -1 );

                // Sender types 1 and 2 set toMe and type 3 sets fromMe; any other type sets
                // neither.
                if ( md.getSenderType() == 1 ||
                                md.getSenderType() == 2 ) {
                    reH.toMe = true;
                } else if ( md.getSenderType() == 3 ) {
                    reH.fromMe = true;
                }

                reH.deleted = false;

                // Without a previous header, as in moveMail and addItem, the new header keeps the
                // download, flag and operation values from the MailHeader constructor.
                if ( h != null ) {
                    reH.downloadStatus = h.downloadStatus;
                    reH.flagStatus = h.flagStatus;
                    reH.operation = h.operation;
                }
                saveHeader( reH );

                // The refresh only runs when the current screen shows this account and the folder
                // at its folderIndex position is the one just saved into.
                if ( Z7Socrates.getCurrentScreen() instanceof ResourceListener ) {
                    ResourceListener al = ( ResourceListener ) Z7Socrates.getCurrentScreen();
                    if ( al.getAccount() == account ) {
                        Folder f = ( Folder ) folders.elementAt( al.folderIndex );
                        // a single record means this is the first message shown in the folder
                        if ( f.folderId == reH.folderId && mailStore.getNumRecords() == 1 ) {
                            al.refresh( 0 );
                        }
                    }
                }
            } catch ( RecordStoreFullException e ) {
                // The exception is rethrown after the cleanup, so callers such as addItem still
                // see the failure.
                if ( isAppended == 1 ) {
                    log.warn( "Couldn't save header, message body deleted as well" );
                    mailStore.deleteRecord( mailId );
                }
                throw e;
            }
        } catch ( IOException ex ) {
            log.error( "Couldn't save mail data to headerstore", ex );
            throw ex;
        } catch ( SyncException ex ) {
            log.error( "Couldn't save mail data to headerstore", ex );
            throw ex;
        }

        // unread mail in the inbox
        if ( reH.folderId == 1 &&
                        reH.unread ) {
            account.syncAtUnread = true;
        }

        return reH.localId;
    }

    /**
     * Saves a new header and updates the folder's index. The unread count is bumped first and the
     * folder record saved. A free header id is then taken, freeing one by deleting the oldest mail
     * if none is left. The header is written at that id and index record 1 is rewritten. A full
     * folder whose mail is all newer ends in RecordStoreFullException.
     */
    private synchronized void saveHeader( MailHeader h ) throws RecordStoreFullException {
        Folder folder = ( Folder ) folders.get( h.folderId );

        // The unread count is raised before any space check, so it is already saved when the
        // method later throws for a full folder.
        if ( h.unread ) {
            folder.incrementUnread();
            saveFolder( folder );
        }

        PersistentStore headerStore = getRecordStore( folder.folderId );
        log.info( "[ADC] Saving Header..." );
        if ( folder.freeIds.isEmpty() ) {
            // Same rule as makeRoomFor, but thrown instead of returned, so saveMailToFolder can
            // remove the body it just added.
            if ( folder.allNewerThan( h.date.getTime() ) ) { throw new RecordStoreFullException( "Not saving, too many items in store and they are all newer" ); }
            // make room for it by deleting the oldest message
            short indx = folder.getOldestId();
            try {
                log.debug( "[ADC] Making room for newer message (" + folder.folderId + "," + indx + ")" );
                deleteMailLocal( folder.folderId, indx );
            } catch ( Exception ex ) {
                ex.printStackTrace();
                log.error( "Error deleting local mail(" + folder.folderId + "," + indx + "):" + ex.getMessage() );
            }
        }

        try {
            // The first free id in the folder becomes the header's local id and its record id in
            // the header store.
            h.localId = ( Short ) folder.freeIds.elementAt( 0 );
            byte[] ar = Serializer.serialize( h );

            byte[] index = null;
            // A free id equal to the store's next record id has no record yet and must be added.
            // Example: next id 7, free id 7 gives addRecord; free id 3 with next id 7 overwrites
            // existing record 3.
            if ( headerStore.getNextRecordId() == h.localId ) {
                headerStore.addRecord( ar, 0, ar.length );
                folder.freeIds.removeElement( new Short( h.localId ) );
                index = folder.addIndex( h.date.getTime(), h.localId );
            } else {
                headerStore.setRecord( h.localId, ar, 0, ar.length );
                folder.freeIds.removeElement( new Short( h.localId ) );
                index = folder.addIndex( h.date.getTime(), h.localId );
            }
            // The in-memory index returns its encoded bytes, which replace record 1 so
            // loadFolderIndex rebuilds the same index later.
            headerStore.setRecord( 1, index, 0, index.length );

            // Folder 1 unread headers are also registered in the account's unread set; writeHeader
            // removes them again once they are read.
            if ( h.folderId == 1 &&
                            h.unread ) {
                account.addUnread(
                                h.folderId, h.localId );
            }
        } catch ( IOException ee ) {
            ee.printStackTrace();
        } catch ( SyncException ee ) {
            ee.printStackTrace();
        }
    }

    /**
     * Copies the mail into newFolderId and then deletes the header and body from the old folder.
     * The copy gets a new header and body in the target stores, so its ids differ from h's.
     */
    public final synchronized void moveMail( MailHeader h, short newFolderId ) throws RecordStoreFullException, IOException, SyncException {
        if ( newFolderId == h.folderId ) {
            return;
        }
        // The old ids are computed before anything is written, while h still describes the source
        // folder.
        short oldFolderId = h.folderId;
        int oldMailStoreId = h.folderId + 10000;
        int newMailStoreId = newFolderId + 10000;
        h.operation = 6;

        log.debug( "Moving mail " + oldMailStoreId + "->" + newMailStoreId );
        log.debug( "Moving header " + oldFolderId + "->" + newFolderId );

        // move the mail
        MailMessage md = getMailBody( h.mailId, h.folderId );

        SyncHelper helper = new SyncHelper( md );
        helper.setFolderId( newFolderId );

        // Passing null means the new header does not copy downloadStatus, flagStatus or operation
        // from h.
        saveMailToFolder( md, null );

        log.debug( "FLAGS NULL? " + ( md.getFlags() == null ) + " mapsize:" + md.size() );
        md.apply( helper );
        // remove the header from the old folder
        try {
            // Deleting the old copy also drops its sync map item and its index entry; failures are
            // printed and the copy already made stays.
            deleteMailLocal( h.folderId, h.localId );
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Resolves a map item to its header only when the native id is an ItemId, using its local id
     * and the map item's folder; any other kind gives null.
     */
    public final MailHeader headerForMapItem( SyncMapItem mapItem ) {
        if ( mapItem.getNativeId() instanceof ItemId ) {
            ItemId id = ( ItemId ) mapItem.getNativeId();
            return readHeader( id.localId, mapItem
                            .getFolderId() );
        }
        return null;
    }

    /**
     * id is an index position within the folder at position folderIndex, turned into a header id
     * through the folder's index.
     */
    public final MailHeader headerAt( int id, int folderIndex ) {
        Folder folder = ( Folder ) folders.elementAt( folderIndex );
        return readHeader( folder.getIdAt( id ), folder.folderId );
    }

    /**
     * Reads record hLocalId of the header store registered under folderId; deserialization
     * failures are printed and give null.
     */
    public final MailHeader readHeader( int hLocalId, int folderId ) {
        MailHeader header = null;
        byte[] ar = getRecordStore( folderId ).getRecord( hLocalId );

        try {
            header = ( MailHeader ) Serializer.deserialize( ar );
        } catch ( SyncException ee ) {
            ee.printStackTrace();
        } catch ( IOException ee ) {
            ee.printStackTrace();
        }

        return header;
    }

    public final void pruneOldMessages() {
        // Cutoff is now minus daysToKeep days. With 7 days that is 7 × 24 × 3,600,000 =
        // 604,800,000 ms; the 24L keeps the product a long, since 30 days (2,592,000,000 ms) would
        // pass the int maximum of 2,147,483,647.
        long xdaysago = System.currentTimeMillis() -
                        account.settings.daysToKeep * 24L * 3600000L;
        int k = 0;
        log.debug( "PRUNING OLD MESSAGES..." );
        for ( int i = 0; i < folders.size(); ++i ) {
            Folder f = ( Folder ) folders.elementAt( i );
            log.debug( "CHECKING OLD MAIL:" + f.getName() + " " + f.dates.size() );
            // j moves past entries newer than the cutoff, past old ones already marked deleted and
            // past those whose removal failed. After an old entry is removed, the same position is
            // read again.
            for ( int j = 0; j < f.dates.size(); ) {
                long ddate = ( ( Long ) f.dates.elementAt( j ) ).longValue();
                if ( ddate < xdaysago ) {
                    // j is both a position in f.dates and the index position used by headerAt, and
                    // i is the folder's position in folders.
                    MailHeader gh = headerAt( j, i );
                    if ( !gh.deleted ) {
                        log.debug( "REMOVING OLD MAIL:" + gh.subject +
                                        " DATE:" + new Date( ddate ) );

                        try {
                            ItemId itemId = new ItemId( gh.localId, gh.folderId,
                                            -1 );
                            ContainerId containerId = new ContainerId( gh.folderId );
                            account.getConnectionManager().purgeItem( containerId, itemId );
                            deleteMailLocal( gh.folderId, gh.localId );
                            k++;
                        } catch ( Exception ex ) {
                            ex.printStackTrace();
                            j++;
                        }
                    } else {
                        j++;
                    }
                } else {
                    j++;
                }
                try {
                    // The pause runs after every entry checked, kept or removed, so a folder of
                    // 200 entries takes at least 100 seconds.
                    Thread.sleep( 500 );
                } catch ( InterruptedException ex ) {
                    ex.printStackTrace();
                }
            }
        }
        log.debug( "Removed " + k + " old messages" );
    }

    /**
     * Deletes a header the user removed. With a sync map item and no running sync, the server
     * delete and the local delete run at once. During a sync a delete record is queued and the
     * header is only saved with deleted set. Without a map item the mail is deleted only locally.
     */
    public final void deleteMail( MailHeader h ) {
        try {
            // A map item under the header's item id shows that the mail is known to the server, so
            // the delete must also be sent there.
            if ( Status.succeeded( getMapItemByNativeId( h.getItemId(), new SyncMapItem[ 1 ] ) ) ) {
                h.deleted = true;
                if ( !isSyncActive() ) {
                    removeRemoteItem( h );
                    deleteMailLocal( h.folderId, h.localId );
                } else {
                    PersistentStore txStore = getRecordStore( -4 );
                    // Type 0 record: byte 0 holds the type, bytes 1 to 4 the local id and bytes 5
                    // to 8 the folder id, the layout processPendingTx reads.
                    byte[] data = new byte[9];

                    data[ 0 ] = 0; // delete
                    ByteCodec.writeInt( h.localId, data, 1 );
                    ByteCodec.writeInt( h.folderId, data, 5 );
                    txStore.addRecord( data, 0, data.length );
                    schedulePendingTx();
                    log
                                    .debug( "Sync task is currently active, persisting and submitting task to process Pending TX." );
                    // Saving the header with deleted set hides it from fetchHeaders until the
                    // queued delete removes it.
                    writeHeader( h );
                }
            } else {
                // FORCING
                if ( h.folderId != 1 ) {
                    // Both branches make the same local delete; folder 1 only adds a warning.
                    deleteMailLocal( h.folderId, h.localId );
                } else {
                    log.warn( "[AccountDataCache.deleteMail] Delete failed FORCING, h.m_localId=" + h.localId
                                    + "h.m_folderId=" + h.folderId );
                    deleteMailLocal( h.folderId, h.localId );
                }
            }
        } catch ( Exception ex ) {
            log.error( "[AccountDataCache.deleteMail]", ex );
        }
    }

    /**
     * Removes one mail locally. The header record stays in its store with deleted set, while its
     * index entry, its sync map item and its body record are removed and the unread counts are
     * adjusted. Listeners get one notification either way, from deleteMapItem when a map item
     * existed, otherwise from the call at the end.
     */
    public final void deleteMailLocal( int folderId, int headerId ) {
        log.debug( "[ADC] deleteMailLocal(" + folderId + "," + headerId + ")" );
        // The header must be read first, since its mailId, date and unread flag drive every later
        // step.
        MailHeader h = readHeader( headerId, folderId );

        Folder folder = ( Folder ) folders.get( folderId );

        int storeId = folderId + 10000;

        // mark this as deleted
        h.deleted = true;

        // An unread mail lowers the folder's unread count before the header is saved.
        if ( h.unread ) {
            // mark it as read
            folder.decrementUnread();
            saveFolder( folder );
        }
        // Persist the header data
        writeHeader( h );

        ItemId id = new ItemId( h.localId, h.folderId, -1 );
        // The map item is looked up by an ItemId built from the header; a missing item just skips
        // the map update.
        SyncMapItem item = ( SyncMapItem ) mapItemsByNativeId.get( id );
        if ( item != null ) {
            deleteMapItem( item.getSyncId() );
        }

        // The index entry is removed by the header's date and local id, so the date must still
        // match the value it was indexed with.
        updateFolderIndex( h );

        log.debug( "Deleting Header:" + h.localId + " MLID:" + h.mailId + " MailStore:"
                        + storeId );

        // The body store is addressed by folder id + 10000 and the body by the header's mailId.
        getRecordStore( storeId ).deleteRecord( h.mailId );

        // Counters of the account are only lowered when it is not the active one; newMessageCount
        // is lowered first and unseenCount only when there are no new messages to count.
        if ( Z7Socrates.getBusinessSoup().accounts.getActiveAccount() != account ) {
            if ( account.newMessageCount > 0 ) {
                --account.newMessageCount;
            } else if ( account.unseenCount > -1 ) {
                --account.unseenCount;
            }
        }

        account.removeUnread( h.folderId, h.localId );

        // Listeners were already told by deleteMapItem when a map item existed, so this notifies
        // only in the other case.
        if ( item == null ) {
            notifyListeners( null, 1 );
        }
    }

    // Frees space when less than 2048 bytes are left in the folder store
    public final synchronized void freeUpSpace() {
        // Acts while store -2 reports fewer than 2048 bytes available, escalating one step at a
        // time and checking again after each: clear the log store, prune old mail, then delete
        // every local mail in folder 5.
        Folder tf;
        // Clear logs first
        if ( getRecordStore( -2 ).getSizeAvailable() < 2048 ) {
            // Log records are dropped first, before any mail is touched.
            Logger.getLogStore().clear();
        }
        if ( getRecordStore( -2 ).getSizeAvailable() < 2048 ) {
            // Pruning removes mail older than the account's daysToKeep setting.
            pruneOldMessages();
        }
        // Still not enough space
        if ( getRecordStore( -2 ).getSizeAvailable() < 2048 ) {
            // Clear the local mails of folder 5
            tf = ( Folder ) folders.get( 5 );
            // Finds the position of folder 5 in folders, since headerAt takes a position, not a
            // folder id.
            int fi = -1;
            for ( int i = 0; i < folders.size(); ++i ) {
                if ( ( ( Folder ) folders.elementAt( i ) ).folderId == 5 ) {
                    fi = i;
                    break;
                }
            }
            if ( fi == -1 ) {
                log.warn( "Invalid folderId:" + 5 );
            }
            // After a delete, i is not advanced, so the next pass reads the entry that now sits at
            // position i; deleted headers are skipped by advancing i.
            for ( int i = 0; i < tf.dates.size(); ) {
                MailHeader h = headerAt( i, fi );
                if ( !h.deleted ) {
                    try {
                        deleteMailLocal( h.folderId, h.localId );
                    } catch ( Exception ex ) {
                        ex.printStackTrace();
                    }
                } else {
                    i++;
                }
            }
        }
        // Still not enough space
        if ( getRecordStore( -2 ).getSizeAvailable() < 2048 ) {
            log.warn( "Still not enough space, requested:" + 2048 );
        }
    }

    /* Sync map management */

    public final synchronized SyncMapItem mapItemFor( MailHeader h ) {
        // The map item comes back through the one-element array, and null remains when none is
        // found.
        ItemIdentifier itemId = h.getItemId();
        SyncMapItem[] item = new SyncMapItem[ 1 ];
        getMapItemByNativeId( itemId, item );
        return item[ 0 ];
    }

    /**
     * Saves the header and, when it has a sync map item, sends the unread flag to the server, or
     * queues it in store -4 during a sync. Listeners are then told with operation 2.
     */
    public final void updateHeader( MailHeader h ) {
        writeHeader( h );

        ItemId itemId = h.getItemId();
        SyncMapItem mapItemForH = mapItemFor( h );
        if ( mapItemForH != null ) {
            log.debug( "[AccountDataCache.updateHeader] mail identidier= [" + itemId + "] map item " +
                            MapItemFormatter.format( mapItemForH ) );
            boolean updatedUnreadFlag = h.unread;
            log.debug( "new message unread= " + updatedUnreadFlag );
            // Only the unread flag is carried in the flags compared with the map item's and sent
            // to the server.
            ItemFlags updatedFlags = new ItemFlags( updatedUnreadFlag );
            if ( mapItemForH.getFlags() != updatedFlags ) {
                try {
                    if ( !isSyncActive() ) {
                        updateRemoteItem( h );
                    } else {
                        PersistentStore txStore = getRecordStore( -4 );
                        // Type 2 record: type byte, local id in bytes 1 to 4, folder id in bytes 5
                        // to 8 and the unread flag (1 or 0) in byte 9.
                        byte[] data = new byte[10];

                        data[ 0 ] = 2; // update
                        ByteCodec.writeInt( h.localId, data, 1 );
                        ByteCodec.writeInt( h.folderId, data, 5 );
                        data[ 9 ] = ( byte ) ( h.unread ? 1 : 0 );
                        txStore.addRecord( data, 0, data.length );
                        schedulePendingTx();
                        log
                                        .debug( "Sync task is currently active, persisting and submitting task to process Pending TX." );
                    }
                } catch ( Exception ex ) {
                    log.error( "[AccountDataCache.updateHeader]", ex );
                }
            }

            // Listeners are notified even when the server update fails or is only queued.
            notifyListeners( mapItemForH, 2 );
        }
    }

    /**
     * Overwrites the header's record in its folder's header store. A read header is first removed
     * from the account's unread set, and a full store leaves the record unchanged with no error
     * raised.
     */
    public final void writeHeader( MailHeader h ) {
        if ( !h.unread ) {
            account.removeUnread( h.folderId, h.localId );
        }

        try {
            byte[] ar = Serializer.serialize( h );

            try {
                // setRecord needs the record to exist, so the header must have been saved once
                // through saveHeader.
                getRecordStore( h.folderId ).setRecord( h.localId, ar, 0, ar.length );
            } catch ( RecordStoreFullException ee ) {
                // a full store is ignored here
            }

            log.debug( "[ADC] Header updated at id:" + h.localId + " store:" +
                            h.folderId + " delete:" + h.deleted );
        } catch ( IOException ee ) {
            log.error( "Couldn't set header data to headerstore", ee );
        } catch ( SyncException ee ) {
            log.error( "Couldn't set header data to headerstore", ee );
        }
    }

    /**
     * Removes the header's date entry from the folder's in-memory index and writes the returned
     * bytes back as record 1, so the stored index matches memory.
     */
    private synchronized void updateFolderIndex( MailHeader h ) {
        Folder folder = ( Folder ) folders.get( h.folderId );
        byte[] index = folder.removeIndex( h.date.getTime(), h.localId );

        try {
            // A full store leaves the old index on disk while memory already lacks the entry;
            // loadFolderIndex then sees the old entry again.
            getRecordStore( h.folderId ).setRecord( 1, index, 0, index.length );
        } catch ( RecordStoreFullException e ) {
            e.printStackTrace();
        }
    }

    /* end sync map management */

    /* message update */
    public final void addSyncListener( ResourceListener listener ) {
        // Adding the same listener twice leaves a single registration.
        if ( !syncListeners.contains( listener ) ) {
            syncListeners.addElement( listener );
        }

    }

    /**
     * Calls each listener on the caller's thread in registration order. This class passes 0 when a
     * map item is added, 1 when one is removed or a local delete had none, and 2 when one is
     * updated.
     */
    private void notifyListeners( SyncMapItem item, int operation ) {
        if ( item == null ) {
            log.debug( "Notifying with null syncMapItem!" );
        } else {
            log.debug( "Notifying listeners" + item.getClass().getName() );
        }
        for ( int i = 0; i < syncListeners.size(); i++ ) {
            ResourceListener l = ( ResourceListener ) syncListeners.elementAt( i );
            l.onMapItemChanged( accountId, item, operation );
        }
    }

    public final Status addFolder( FolderBase folder ) {
        log.debug( "TODO [Z7SyncDataStore.addFolder] " + folder );
        return Status.OK;
    }

    /**
     * Stores a mail pushed into containerId locally and returns its new ItemId and flags through
     * the one-element arrays. A null md returns OK without changes, and IGNORED means the folder
     * is full with only newer mail.
     */
    public final Status addItem( ContainerIdentifier containerId, EntryData md, ItemIdentifier[] items,
                    ItemFlags[] flags ) {
        if ( md != null ) {
            MailMessage msg = new MailMessage( md );
            int deliveryFolderId = ( ( ContainerId ) containerId ).folderId;

            try {
                // Writing the container's folder id into the message makes makeRoomFor and
                // saveMailToFolder, which read the folder from the message, target this folder.
                msg.set( MailFields.FOLDER_ID, new Integer( deliveryFolderId ) );
                if ( !makeRoomFor( msg ) ) { return Status.IGNORED; }
                int localMessageId = saveMailToFolder( msg, null );
                // The third ItemId part is the record id the map item for this mail is expected to
                // take in store -1. Example: with next id 17, deleteMapItem and updateMapItem
                // later address map record 17.
                items[ 0 ] = new ItemId( localMessageId, deliveryFolderId, getRecordStore( -1 ).getNextRecordId() );
                flags[ 0 ] = new ItemFlags( msg.isUnread() );
                log.info( "[ADC] addItem() saved mail item " + items[ 0 ] );
            } catch ( Exception ex ) {
                log.error( "[ADC.addItem] returning Z7_E_FAIL", ex );
                return Status.FAIL;
            }
        }
        return Status.OK;
    }

    // This is where we get notified of push operations result
    public final void onPackageDelivery( short operation, Object token, Status result ) {
        // Handles the result of a push operation. Errors for operations other than 1 and 8 change
        // the account status and may start a relogin, then return. For nacks on the other
        // operations retryCount counts attempts and a send-failed alert ends them.
        log.info( "[AccountDataCache:packageDataDeliveryNotification] token = " + token
                        + " Error " + result + " reason code:" + Status.getReasonCode( result )
                        + " Package type = " + operation );

        // Status 1 becomes 3 only from 1; accounts in any other status keep it.
        if ( operation != 1 && operation != 8 && Status.isError( result ) ) {
            if ( account.status == 1 ) {
                account
                                .setStatus( ( byte ) 3 );
            }

            byte reasonCode = Status.getReasonCode( result );
            // Reason code 25 opens the relogin screen unless a relogin is already running, so
            // repeated errors do not stack screens.
            if ( reasonCode == 25 && !account.isRelogging() ) {
                account.setError(
                                ( byte ) 4 );
                Z7Socrates.showScreen( new ReloginTask( account.app, account ) );
            }

            log.info( "Processing relogin?" +
                            account.isRelogging() );
            return;
        }

        // Check for error cases from connector first
        if ( Status.isError( result ) ) {
            byte reason = Status.getReasonCode( result );
            if ( Status.isNack( result ) ) {
                // Reasons outside this set are only logged; the retry count below still applies to
                // them.
                if ( reason != 16 && reason != 19 && reason != 18 && reason != 24 && reason != 21 ) {
                    log.warn( "Unknown nack reason code " + reason + " received in packageDataDeliveryNotification" );
                }

                switch ( reason ) {
                case 19:
                    MainScreen.reset();
                    MainScreen.showAlert( new AlertMessage( Strings.get( ErrorCategory.CONNECTION_ERROR ), 1024 ) );
                    break;
                default:
                    break;
                }

                // From -1, six nacks raise the count to 0, 1, 2, 3, 4 and 5; the seventh shows the
                // send-failed alert and resets it to -1.
                if ( this.retryCount < maxRetries ) {
                    this.retryCount++;
                    return;
                } else {
                    MainScreen.showAlert( new AlertMessage( Strings.get( ErrorCategory.SEND_FAILED ), 1024 ) );
                    this.retryCount = -1;
                    return;
                }
            }
        }
        log.info( "SEND SUCCESSFUL" );
        this.retryCount = -1;
    }

    public final int getRetryCount() {
        return retryCount;
    }

    public final Status start() {
        return Status.OK;
    }

    public final void onTaskDone( Object token ) {
        log.debug( "[Z7SyncDataStore.dataDeliveryPending] token = " + token );
    }

    public final Status deleteFolder( ContainerIdentifier folderIdentifier ) {
        log.debug( "TODO [Z7SyncDataStore.deleteFolder] " + folderIdentifier );
        return Status.NOT_IMPLEMENTED;
    }

    /**
     * Applies a server delete locally only, without sending anything back to the server.
     */
    public final Status deleteItem( ContainerIdentifier containerId, ItemIdentifier deleteItem ) {
        int folder = ( ( ContainerId ) containerId ).folderId;
        int nativeId = ( ( ItemId ) deleteItem ).localId;
        log.debug( "[Z7SyncDataStore.deleteItem] folder = " + folder + " native id " +
                        nativeId );

        try {
            // deleteMailLocal also removes the mail's sync map item when one exists.
            deleteMailLocal( folder, nativeId );
        } catch ( Exception ex ) {
            log.error( "[ADC.deleteItem] returning Z7_E_FAIL", ex );
            return Status.FAIL;
        }

        return Status.OK;
    }

    public final Status acknowledge() {
        return Status.OK;
    }

    public final Status ready() {
        return Status.OK;
    }

    public final Status getItemTemplate( ContainerIdentifier containerId, ItemIdentifier item ) {
        int folder = ( ( ContainerId ) containerId ).folderId;
        log
                        .debug( "TODO [Z7SyncDataStore.getItem, template] folder = " +
                                        getFolderName( folder ) + " item id " + item );
        return Status.OK;
    }

    /**
     * Returns the stored message for an item through data[0]. Attachments that still name a local
     * "file:" path are started uploading first, and the returned message carries trimmed names
     * without their data. A failure opening the first attachment returns FAIL and fills nothing.
     */
    public final Status getItem( ContainerIdentifier containerId, ItemIdentifier item, EntryData[] data ) {
        int folderId = ( ( ContainerId ) containerId ).folderId;
        ItemId itemId = ( ItemId ) item;
        log.info( "[Z7SyncDataStore.getItem] folder = " + getFolderName( folderId ) + " item id " + item );

        // Open header
        MailHeader h = readHeader( itemId.localId, folderId );
        log.info( "[Z7SyncDataStore.getItem] found header subject = " + h.subject );

        // Open md
        MailMessage msg = getMailBody( h.mailId, h.folderId );

        // Collect the attachments that still refer to a local file
        AccountList attachmentTable = msg == null ? null : msg.getAttachments();
        // A message without a body or without attachments gives zero attachments, so no upload
        // starts.
        int attachmentCount = 0;
        if ( attachmentTable != null ) {
            attachmentCount = attachmentTable.items.size();
        }

        Vector uploadList = new Vector();
        String attachmentName;
        for ( int i = 0; i < attachmentCount; ++i ) {
            AccountTable filesAttachment = ( AccountTable ) attachmentTable.elementAt( i );
            // Only names beginning with "file:" count as local files to upload.
            if ( ( attachmentName = filesAttachment.getString( MailFields.ATTACHMENT_NAME, null ) ).startsWith( "file:" ) ) {
                uploadList.addElement( new Attachment( filesAttachment ) );
                // The upload entry is built from the table before its data is cleared, so the
                // message sent back no longer carries it.
                filesAttachment.put( MailFields.ATTACHMENT_DATA, null );
                // Keeps only the text after the last slash, so a name ending in /pics/photo.jpg
                // becomes photo.jpg.
                attachmentName = attachmentName.substring( attachmentName.lastIndexOf( '/' ) + 1 );
                filesAttachment.put( MailFields.ATTACHMENT_NAME, attachmentName );
            }
        }

        if ( uploadList.size() > 0 ) {
            // The upload task is tied to the header and the screen current at the time of the
            // call.
            AttachmentUpload loader = new AttachmentUpload( h, Z7Socrates.getCurrentScreen(), account );
            loader.attachments = uploadList;
            loader.view.attach( loader );
            log.info( "Attachment list set" );
            try {
                loader.mode = 2;
                loader.progress = 0;
                // The first attachment is opened here and attachmentIndex is advanced past it. An
                // IOException from opening it fails the whole call.
                Attachment a = ( Attachment ) loader.attachments.elementAt( loader.attachmentIndex++ );
                loader.openAttachment( a,
                                ( FileConnection ) Connector.open( a.getUrl(), Connector.READ ) );
                // The task gets its owner before it is submitted to the dispatcher.
                loader.task = new PendingTask();
                loader.task.owner = Z7Socrates.getTaskOwner();
                Dispatcher.getInstance().submit( loader );
            } catch ( IOException ex ) {
                // The alert is only shown when the main screen is current.
                Displayable screen = Z7Socrates.getCurrentScreen();
                if ( screen instanceof MainScreen ) {
                    MainScreen.showAlert( new AlertMessage( Strings.get( "uploadError" ), 1024 ) );
                }
                log.error( "Upload expception retunring Z7_E_FAIL", ex );
                return Status.FAIL;
            }
        }

        // return msg in data
        if ( msg != null ) log.info( "[Z7SyncDataStore.getItem] found mail, summary = " + MapItemFormatter.format( msg ) );
        // The caller receives the same message object whose attachment tables were changed above.
        data[ 0 ] = msg;

        return Status.OK;
    }

    /**
     * Fills nothing in data and returns what getItemTemplate returns.
     */
    public final Status fetchItem( ContainerIdentifier containerId, ItemIdentifier item, EntryData[] data,
                    EntryData oldData ) {
        return getItemTemplate( containerId, item );
    }

    /**
     * Wraps any folder id and always succeeds.
     */
    public final Status wrapFolderId( int folderId, ContainerIdentifier[] containerId ) {
        containerId[ 0 ] = new ContainerId( folderId );
        return Status.OK;
    }

    /**
     * A null identifier gives NOT_FOUND and leaves fid unchanged.
     */
    public final Status folderIdOf( ContainerIdentifier containerIdentifier, int fid[] ) {
        if ( containerIdentifier == null ) return Status.NOT_FOUND;
        fid[ 0 ] = ( ( ContainerId ) containerIdentifier ).folderId;
        return Status.OK;
    }

    /**
     * Handles the server's answer to a sent item. Outgoing folder 2 mail moves to folder 5 as read
     * on success, or back to folder 4 as unread after a temporary error. A permanent error leaves
     * it in place. Error code 5 returns false; every other path returns true.
     */
    public final boolean onItemDelivery( ContainerIdentifier containerId, ItemIdentifier item,
                    SyncHelper orig, Status result ) {
        log.debug( "[ADC.itemDataDeliveryNotification] Z7Result: 0x" + result + " error?"
                        + Status.isError( result ) );
        // The folder comes from the helper of the original item, so the header is looked up in
        // that folder's store.
        int folderId = orig.getFolderId();
        boolean error = Status.isError( result );
        if ( error && Status.getCode( result ) == 5 ) {
            // ignore in this case, its handled as a push
            return false;
        } else if ( folderId == 2 ) {
            // Stays false for permanent errors, so the message remains in the outgoing folder.
            boolean handled = false;
            int localMessageId = ( ( ItemId ) item ).localId;
            // The local id comes from the delivered ItemId, and the header then leads to the body.
            MailHeader gh = readHeader( localMessageId, folderId );
            MailMessage md = getMailBody( gh.mailId, gh.folderId );

            if ( !error ) {
                handled = true;
                // A message with attachments still naming local files is not moved yet.
                if ( md.hasAttachments() ) {
                    handled = attachmentsUploaded( md, true );
                }
                // Move message to sent folder
                gh.folderId = 5;
                // Both the header and the message are marked read, and FOLDER_ID on the message is
                // set because saveNewMail routes by the message, not by the header.
                md.setUnread( false );
                gh.unread = false;
                md.set( MailFields.FOLDER_ID, new Integer( 5 ) );
            } else if ( error && !Status.isTemporary( result ) ) {
                log.error( result + " -- Error, received a permanent error for new outbound message " +
                                ".  We need handling for this case and should move back to Drafts, etc." );
            } else if ( !account.isRelogging() ) {
                // A temporary error during a relogin leaves the mail untouched, so it stays for
                // another send.
                handled = true;
                // The header carries operation 6, the value moveMail also sets.
                gh.folderId = 4;
                gh.operation = 6;

                md.setUnread( true );
                gh.unread = true;
                log.info( "RECIPIENT:" + md.getRecipient( 0, 0 ) );
                md.set( MailFields.FOLDER_ID, new Integer( 4 ) );

                MainScreen.showAlert( new AlertMessage( Strings.get( "emailSendingFailed" ) + ". " + Strings.get( "messageSaved" ), 1024 ) );
            }

            if ( handled ) {
                try {
                    // saveNewMail saves the copy in the new folder, since neither 5 nor 4 takes
                    // the folder 2 path, and stamps it with the current time and a sender entry
                    // again.
                    this.saveNewMail( gh, md );

                    // The outgoing copy is deleted only after the new copy was saved without an
                    // exception.
                    deleteItem( containerId, item );
                } catch ( Exception ex ) {
                    log.error( "Failed to delete mail from Outbox " + item );
                }
            }
        } else if ( result.equals( Status.IGNORED ) ) {
            deleteItem( containerId, item );
        } else if ( error ) {
            log.error( "Received error code: 0x " + result + " from connector.  There is no recoverable action so removing change and ignoring error" );
        }
        return true;
    }

    // false as soon as an attachment still refers to a local file
    private static boolean attachmentsUploaded( MailMessage md, boolean uploaded ) {
        // Called with true, so the result is true exactly when no attachment name starts with
        // "file:".
        AccountIterator i = md.getAttachments().iterator();
        AccountTable table = null;
        while ( i.hasNext() ) {
            table = ( AccountTable ) i.next();
            if ( table.getString( MailFields.ATTACHMENT_NAME, null ).startsWith( "file:" ) ) {
                uploaded = false;
                break;
            }
        }
        return uploaded;
    }

    public final Status mergeEntries( EntryData localMail, EntryData remoteMail ) {
        log.debug( "TODO [Z7SyncDataStore.mergeEntries] primary = " + localMail + " secondary " + remoteMail );
        return Status.OK;
    }

    public final Status processReceivedItem( ContainerIdentifier containerId, ItemIdentifier item ) {
        log.debug( "TODO [Z7SyncDataStore.processReceivedItemResponse] folder = " + containerId + " item id " + item );
        return Status.OK;
    }

    public final Status refreshAllRequested() {
        log.debug( "TODO [Z7SyncDataStore.refreshAllRequested]" );
        return null;
    }

    /**
     * Empties every folder's header and body stores, recreates them with an empty index, and
     * zeroes each folder's unread count. It then reloads folders and indexes, returning FAIL only
     * when initStores fails.
     */
    public final Status resetData() {
        log.info( "Z7SyncDataStore.resetData" );

        // Clear data.
        for ( int i = 0; i < folders.size(); i++ ) {
            Folder f = ( Folder ) folders.elementAt( i );
            PersistentStore headerStore = ( PersistentStore ) recordStores.get( f.folderId );
            PersistentStore mailStore = ( PersistentStore ) recordStores.get( f.folderId + 10000 );
            // Both stores are deleted before createFolderStores registers new objects under the
            // same ids.
            headerStore.deleteStore();
            mailStore.deleteStore();

            try {
                // Create
                createFolderStores( f );
            } catch ( RecordStoreFullException rsfe ) {
                log.error( "Cannot create folder stores.", rsfe );
            }
            // The zeroed count is saved to store -2, so the reload below keeps it.
            f.unreadCount = 0;
            saveFolder( f );
        }

        try {
            // Stores -3 and -2 are not deleted above, so initStores skips seeding and only reloads
            // the folder table.
            initStores();
        } catch ( RecordStoreFullException ex ) {
            log.error( "[ADC.resetdata] returning Z7_E_FAIL", ex );
            return Status.FAIL;
        }

        // Loads the fresh, empty indexes into the reloaded folders.
        rebuildAllHeaders();

        return Status.OK;
    }

    public final Status checkForUpdates() {
        log.debug( "TODO [Z7SyncDataStore.checkForUpdatesRequested]" );
        return null;
    }

    public final Status updateFolder() {
        log.debug( "TODO [Z7SyncDataStore.updateFolder]" );
        return null;
    }

    /**
     * Applies a server change of the unread flag to a stored mail; any other change leaves the
     * local data as it is. The unread flag must be present and differ from the header, and then
     * the folder count, the account unread set, the body and the header are all updated.
     */
    public final Status updateItem( ContainerIdentifier containerId, ItemIdentifier itemToUpdate, EntryData md,
                    ItemIdentifier[] assignedItemId, ItemFlags[] updatedItemFlags ) {
        int folderId = ( ( ContainerId ) containerId ).folderId;
        int localMessageId = ( ( ItemId ) itemToUpdate ).localId;
        log.debug( "[Z7SyncDataStore.updateItem] folder = " + folderId + " native id "
                        + localMessageId + " item data " );

        // The item keeps its identifier, which is echoed back unchanged.
        assignedItemId[ 0 ] = itemToUpdate;
        MailMessage msg = new MailMessage( md );
        MailHeader h = readHeader( localMessageId, folderId );
        // When nothing changes, updatedItemFlags[0] is left as the caller passed it and OK is
        // returned.
        if ( msg.has( MailFields.UNREAD ) && h.unread != msg.isUnread() ) {
            // Counts and the folder record are updated before the body and header writes, and are
            // not rolled back when those fail.
            Folder f = ( Folder ) folders.get( folderId );
            boolean unreadValue = msg.isUnread();
            if ( unreadValue ) {
                f.incrementUnread();
                account.addUnread( folderId, localMessageId );
            } else {
                f.decrementUnread();
                account.removeUnread( folderId, localMessageId );
            }
            saveFolder( f );

            int mailStoreId = folderId + 10000;

            try {
                byte[] existingRawData = getRecordStore( mailStoreId ).getRecord( h.mailId );
                MailMessage emailBody = ( MailMessage ) Serializer.deserialize( existingRawData );
                // The incoming message is merged into the stored body, so fields it lacks keep
                // their stored values.
                emailBody.merge( msg );
                h.unread = msg.isUnread();
                writeMailBody( h, emailBody );
                writeHeader( h );
                // The flags returned reflect the new unread value.
                updatedItemFlags[ 0 ] = new ItemFlags( msg.isUnread() );
            } catch ( Exception e ) {
                log.error( "FAILED to update item.", e );
                return Status.FAIL;
            }
        }
        return Status.OK;
    }

    public final Status replaceItem( ContainerIdentifier folderIdentifier, ItemIdentifier itemToReplace, EntryData replacement,
                    ItemIdentifier[] assignedItemId, ItemFlags[] updatedItemFlags ) {
        return updateItem( folderIdentifier, itemToReplace, replacement, assignedItemId, updatedItemFlags );
    }

    /**
     * Puts the item in both hashtables, appends it to store -1 and notifies listeners with 0, then
     * sleeps 500 ms on the caller's thread.
     */
    public final Status addMapItem( SyncMapItem item ) {
        log.debug( "[Z7SyncMapDataStore(AccountDataCache).addMapItem] " + MapItemFormatter.format( item ) );
        mapItemsById.put( new Integer( item.getSyncId() ), item );
        mapItemsByNativeId.put( item.getNativeId(), item );
        // The store keeps the new record id only through the mapRecordId inside an ItemId native
        // id.
        appendMapItem( item );

        notifyListeners( item, 0 );
        try {
            Thread.sleep( 500 );
        } catch ( InterruptedException ex ) {
            ex.printStackTrace();
        }
        return Status.OK;
    }

    public final Status deleteMapItem( int id ) {
        log.debug( "[ADC] [Z7SyncMapDataStore(AccountDataCache).deleteMapItem] " + id );
        // A sync id that is not in the table returns NOT_FOUND with no listener notified and no
        // record deleted.
        SyncMapItem item = ( SyncMapItem ) mapItemsById.remove( new Integer( id ) );
        if ( item != null ) {
            mapItemsByNativeId.remove( item.getNativeId() );
            notifyListeners( item, 1 );

            // Only ItemId native ids carry a map record id; other kinds leave their stored record
            // in place.
            int recordId = getMapRecordId( item );
            if ( recordId != -1 ) {
                PersistentStore map = ( PersistentStore ) recordStores.get( -1 );
                map.deleteRecord( recordId );
            }
        }

        log.debug( "deleted mapItem =  " + MapItemFormatter.format( item ) );
        if ( item != null ) {
            return Status.OK;
        } else {
            return Status.NOT_FOUND;
        }
    }

    /**
     * The item is returned through the one-element array, which holds null when the id is unknown.
     */
    public final Status getMapItemBySyncId( int itemSyncId, SyncMapItem[] item ) {
        log.info( "getMapItem itemSyncId:" + itemSyncId );
        item[ 0 ] = ( SyncMapItem ) mapItemsById.get( new Integer( itemSyncId ) );
        log.debug( "[Z7SyncMapDataStore(AccountDataCache).getMapItem(itemSyncId...)] syncId = " + itemSyncId
                        + " map item "
                        + MapItemFormatter.format( item[ 0 ] ) );
        if ( item[ 0 ] == null ) {
            return Status.NOT_FOUND;
        } else {
            return Status.OK;
        }
    }

    /**
     * Lookups use the native id's own equality and hash, so an ItemId built with equal parts finds
     * the stored item.
     */
    public final Status getMapItemByNativeId( ItemIdentifier nativeId, SyncMapItem[] item ) {
        log.info( "getMapItem nativeId:" + nativeId );
        item[ 0 ] = ( SyncMapItem ) mapItemsByNativeId.get( nativeId );
        log.debug( "[Z7SyncMapDataStore(AccountDataCache).getMapItem(Z7SyncItemIdentifier...)] mail identidier= [" + nativeId + "] map item "
                        + MapItemFormatter.format( item[ 0 ] ) );
        if ( item[ 0 ] == null ) {
            return Status.NOT_FOUND;
        } else {
            return Status.OK;
        }
    }

    /**
     * Walks the values of the native-id table, so each map item appears once.
     */
    public final AccountIterator mapItems() {
        return new EnumerationAdapter( mapItemsByNativeId.elements() );
    }

    public final Status loadMap() {
        log.debug( "[Z7SyncMapDataStore.loadMap()]" );
        loadSyncCache();
        return Status.OK;
    }

    /**
     * Returns the next sync id, counting downward from -1 and persisting each new value. After a
     * reset, the first call returns -2.
     */
    public final int nextSyncId() {
        // At Integer.MIN_VALUE the counter restarts at -1, so the call returns -2 instead of
        // overflowing to a positive value.
        if ( currentSyncId <= Integer.MIN_VALUE ) {
            log.info( "Used up all sync ids, Wrapping to the start" );
            currentSyncId = -1;
        }
        currentSyncId--;

        log.debug( "[Z7SyncMapDataStore.nextSyncId()] = " + currentSyncId );
        // Every issued id is written at once, so ids stay unique after a restart.
        persistSyncId();
        return currentSyncId;
    }

    /**
     * The new count is saved through the account store right away.
     */
    public final Status incrementSyncCount() {
        account.syncCount++;

        Z7Socrates.getBusinessSoup().getAccountStore().updateAccount( account );
        return Status.OK;
    }

    public final Status setSyncCount( int syncCount ) {
        account.syncCount = syncCount;

        Z7Socrates.getBusinessSoup().getAccountStore().updateAccount( account );
        return Status.OK;
    }

    public final int getSyncCount() {
        return account.syncCount;
    }

    // Clear sync cache
    public final Status clearSyncMap() {
        // Both hashtables and store -1 are cleared together, so memory and storage agree.
        mapItemsByNativeId.clear();
        mapItemsById.clear();
        PersistentStore syncStore = getRecordStore( -1 );
        // Only the map store is deleted; the folder and mail stores are left untouched.
        syncStore.deleteStore();
        currentSyncId = -1;
        persistSyncId();
        return Status.OK;
    }

    /**
     * Replaces a live map item in both hashtables and in its store -1 record, and tells listeners
     * with 2. Items flagged deleted are ignored, and OK is returned in every case.
     */
    public final Status updateMapItem( SyncMapItem map ) {
        if ( !map.isDeleted() ) {
            log.debug( "[Z7SyncMapDataStore.updateMapItem] mapItem = " + MapItemFormatter.format( map ) );

            // The same keys overwrite the old entries, so the tables keep one item per sync id and
            // native id.
            mapItemsById.put( new Integer( map.getSyncId() ), map );
            mapItemsByNativeId.put( map.getNativeId(), map );
            notifyListeners( map, 2 );

            // The record is rewritten only when the native id carries a map record id.
            int recordId = getMapRecordId( map );
            if ( recordId != -1 ) {
                PersistentStore cache = ( PersistentStore ) recordStores.get( -1 );
                try {
                    byte[] item = Serializer.serialize( map );
                    cache.setRecord( recordId, item, 0, item.length );
                } catch ( Exception e ) {
                    log.error( "FAILED to updateMapItem in the store.", e );
                }
            }
        }
        return Status.OK;
    }

    /**
     * Process pending outgoing emails in the outbox, need to be called in a
     * thread
     */
    public final void sendPendingMail() {
        // Sends every pending message of folder 2 to the server. A failure on one message is
        // logged and the loop moves on to the next one.
        Folder f = ( Folder ) folders.get( 2 );
        log.debug( "SEND PENDING mail, " + f.pending.size() + " pending" );
        if ( f.pending.size() > 0 ) {
            // Pending ids are header local ids in the folder's header store.
            short[] idxs = f.getPendingIds();

            for ( int i = 0; i < idxs.length; i++ ) {

                MailHeader h = readHeader( idxs[ i ], f.folderId );

                // Errors while reading or sending one message are caught per message.
                try {
                    MailMessage md = getMailBody( h.mailId, f.folderId );

                    ContainerId[] containerId = new ContainerId[ 1 ];
                    if ( Status.succeeded( wrapFolderId( 2, containerId ) ) ) {
                        ItemIdentifier[] item = new ItemIdentifier[ 1 ];
                        ItemFlags[] itemFlags = new ItemFlags[ 1 ];

                        // Same rule as in addItem: the ItemId carries the map store's next record
                        // id as its future map record id.
                        int localItemId = getRecordStore( -1 ).getNextRecordId();
                        item[ 0 ] = new ItemId( h.localId, f.folderId, localItemId );
                        itemFlags[ 0 ] = new ItemFlags( md.isUnread() );

                        // an existing map item for this mail is outdated and gets deleted
                        SyncMapItem[] mapItem = new SyncMapItem[ 1 ];
                        // The old map item is found by the new ItemId, whose parts match an
                        // earlier send of the same mail.
                        if ( Status
                                        .succeeded( getMapItemByNativeId( item[ 0 ], mapItem ) ) ) {
                            log.info( "DELETING ITEM" );
                            deleteMapItem( mapItem[ 0 ].getSyncId() );
                        }

                        log.verbose( "Sending mail from outbox:" + md.getSubject() );
                        // The changeItem call passes 0 as its last argument here, as addRemoteItem
                        // does.
                        account.getConnectionManager()
                                        .changeItem( containerId[ 0 ], item[ 0 ], itemFlags[ 0 ], null, null, 0 );
                    }
                } catch ( Exception ex ) {
                    log.error( "Sending pending " + ex.getClass().getName(), ex );
                }
            }
        }
    }

    // helpers
    private void removeRemoteItem( MailHeader h ) {
        // Sends a delete for the header's item id in its folder.
        ItemId item = h.getItemId();
        ContainerId[] containerId = new ContainerId[ 1 ];
        if ( Status.succeeded( wrapFolderId( h.folderId, containerId ) ) ) {
            account.getConnectionManager().deleteItem( containerId[ 0 ], item );
        }
    }

    private void updateRemoteItem( MailHeader h ) {
        // Message carrying only the unread flag for the update
        MailMessage mail = new MailMessage();
        // The update carries only the unread flag, and changeItem gets 1 as its last argument.
        ContainerId containerIdentifier = new ContainerId( h.folderId );
        ItemFlags flags = new ItemFlags( h.unread );
        mail.setUnread( flags.unread );
        account.getConnectionManager().changeItem( containerIdentifier, h.getItemId(), flags, null, mail,
                        1 );
    }

    /**
     * Saves an outgoing message locally through addItem and then sends it to the server; a failed
     * local save sends nothing.
     */
    private void addRemoteItem( MailMessage md ) {
        log.info( "Calling Z7SyncContentHandler.itemChanged()" );

        ContainerId[] containerId = new ContainerId[ 1 ];
        if ( Status
                        .succeeded( wrapFolderId( 2, containerId ) ) ) {
            ItemIdentifier[] item = new ItemIdentifier[ 1 ];
            ItemFlags[] itemFlags = new ItemFlags[ 1 ];
            // The mail is stored locally through addItem first. The server is told only if that
            // succeeded.
            if ( Status.succeeded( addItem( containerId[ 0 ], md, item, itemFlags ) ) ) {
                // item[0] and itemFlags[0] were filled by addItem.
                account.getConnectionManager().changeItem( containerId[ 0 ], item[ 0 ],
                                itemFlags[ 0 ], null, null, 0 );
            }
        }
    }

    /**
     * Submits this cache to the dispatcher for replay at most once while pendingTask is set.
     */
    private void schedulePendingTx() {
        PersistentStore txStore = getRecordStore( -4 );
        // Locking the store object keeps the check and set of pendingTask atomic against
        // processPendingTx.
        synchronized ( txStore ) {
            if ( pendingTask == null ) {
                pendingTask = new PendingTask();
                pendingTask.owner = Z7Socrates.getTaskOwner();
                pendingTask
                                .setFlags( 0 );
                // What the dispatcher runs for this cache is not shown in this class.
                Dispatcher.getInstance().submit( this );
            }
        }
    }

    public final synchronized void processPendingTx() {
        // Replays user operations queued while a sync was active, holding the lock on this cache
        // and then on the Tx store object, in the order that saveNewMail and schedulePendingTx
        // take them. Record formats: type 0 (delete) is 9 bytes,
        // with localId at bytes 1 to 4 and folderId at bytes 5 to 8. Type 1 (add) is the type byte
        // followed by the serialized message. Type 2 (update) is 10 bytes, with the unread flag in
        // byte 9. Empty records and unknown types are skipped.
        try {
            PersistentStore txStore = getRecordStore( -4 );
            synchronized ( txStore ) {
                RecordEnumeration re = txStore.enumerateRecords();
                MailMessage md = null;

                if ( re != null ) {

                    while ( re.hasNextElement() ) {
                        byte[] ar = re.nextRecord();

                        // Empty records are skipped; the switch has no case for other type bytes,
                        // so those are skipped too.
                        if ( ar.length > 0 ) {
                            switch ( ar[ 0 ] ) {
                            case 0:
                                log.info( "delete pend" );
                                int localId = ByteCodec.readInt( ar, 1 );
                                int folderId = ByteCodec.readInt( ar, 5 );
                                // The rebuilt header has only its folder id and local id, enough
                                // for removeRemoteItem; deleteMailLocal then reads the full header
                                // from its store.
                                MailHeader h = new MailHeader( ( short ) folderId );
                                h.localId = ( short ) localId;
                                removeRemoteItem( h );
                                deleteMailLocal( folderId, localId );
                                break;
                            case 1:
                                log.info( "add pend" );

                                ByteArrayInputStream bais = new ByteArrayInputStream( ar );
                                DataInputStream dis = new DataInputStream( bais );
                                // Skips the type byte so that the serializer starts at the message
                                // bytes.
                                dis.readByte();
                                md = ( MailMessage ) Serializer.read( dis );
                                addRemoteItem( md );
                                break;
                            case 2:
                                log.info( "update pend" );
                                localId = ByteCodec.readInt( ar, 1 );
                                folderId = ByteCodec.readInt( ar, 5 );
                                // Byte 9 holds 1 for unread and 0 for read.
                                boolean isUnread = ar[ 9 ] == 1;
                                h = new MailHeader( ( short ) folderId );
                                h.localId = ( short ) localId;
                                h.unread = isUnread;
                                updateRemoteItem( h );
                                break;
                            }
                        }
                    }

                    // delete the pending Tx Log now
                    txStore.releaseEnumeration();
                    // Deleting the whole store drops every replayed record, so the next queued
                    // operation starts a new store.
                    txStore.deleteStore();
                }
                // pendingTask is cleared only after a full replay. If a record throws, the store
                // is kept and pendingTask stays set, so schedulePendingTx submits nothing new
                // until onPendingTaskDone or clearPendingTask runs.
                pendingTask = null;
            }
        } catch ( Throwable t ) {
            // Releases the enumeration so a later replay can open a new one.
            getRecordStore( -4 ).releaseEnumeration();
            // Rethrows the original Throwable unchanged, whether checked or not.
            throw sneakyThrow( t );
        }
    }

    /**
     * Clears pendingTask so the next queued operation schedules a new replay.
     */
    public final void onPendingTaskDone( Object token ) {
        pendingTask = null;
    }

    public final void clearPendingTask() {
        pendingTask = null;
    }

    public final PendingTask getPendingTask() {
        return pendingTask;
    }

    public final int getAccountId() {
        return account.id;
    }

    /**
     * A sync counts as active when the connection state holds a connection or the manager reports
     * a sync in progress.
     */
    private boolean isSyncActive() {
        ConnectionManager cm = account.getConnectionManager();
        // Either condition sends user changes to the store -4 queue instead of the server.
        return cm.getState().connection != null || cm.isSyncActive();
    }

    // Store sync IDs
    private void persistSyncId() {
        // The sync id is stored as a four-byte int in record 1 of store -3, which initStores
        // creates.
        byte[] data = new byte[4];
        ByteCodec.writeInt( currentSyncId, data, 0 );
        PersistentStore ss = getRecordStore( -3 );

        try {
            // A full store only logs, so the stored id can fall behind the one in memory.
            ss.setRecord( 1, data, 0, 4 );
            log.info( "persisted the m_currentSyncId" );
        } catch ( RecordStoreFullException ex ) {
            log.error( "FAILED to save store m_currentSyncId", ex );
        }
    }

    // Store the currentLog of Tx Ids
    public final void persistTxLog() throws IOException, RecordStoreFullException {
        // Encodes the table that loadSyncCache placed under "tx_logs" into record 2 of store -3.
        AccountTable txLog = ( ( AccountTable ) txLogs.get( "tx_logs" ) );
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectCodec.encode( txLog, baos );

        byte[] data = baos.toByteArray();
        PersistentStore ss = getRecordStore( -3 );
        ss.setRecord( 2, data, 0, data.length );
    }

    // Clear Tx Log
    public final void clearTxLog() throws RecordStoreFullException {
        // Empties record 2 of store -3; loadSyncCache checks for null there and starts an empty
        // log.
        PersistentStore ss = getRecordStore( -3 );
        ss.setRecord( 2, null, 0, 0 );
    }

    // record id of the item in the sync map store, or -1
    private static int getMapRecordId( SyncMapItem item ) {
        // Only ItemId native ids carry a record id, from the mapRecordId set when the item was
        // added.
        int recordId = -1;
        ItemIdentifier nativeId = item.getNativeId();
        if ( nativeId instanceof ItemId ) {
            ItemId imapItemId = ( ItemId ) nativeId;
            recordId = imapItemId.mapRecordId;
        }
        return recordId;
    }

    public final Account getAccount() {
        return account;
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
        // T is inferred as RuntimeException at the call site, so a checked Throwable can be thrown
        // without a throws clause; the cast is unchecked, so the original object is thrown as is.
        throw ( T ) thrown;
    }
}
