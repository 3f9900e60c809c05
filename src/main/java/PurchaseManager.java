/*
 * Talks to a remote purchase server by HTTP POST, or sends an SMS, from a worker thread, and keeps
 * license state in a record store of three text records: user ID, check value and trial counter.
 * Nearly all state is static, so the UI reads the outcome through shared flags. Each request
 * method sets requestType, calls prepareRequest to reset the body, URL and flags and create the
 * thread, appends a script path, then starts the thread. run sets responseCode, applies the result
 * and sets requestDone last. checkLicense reads the store to set licensed, purchaseBlocked and
 * trialAllowed.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Handles requests to the purchase Scripts. Run in a separate thread to prevent
 * locking up the main system for a prolonged time.
 * 
 */
class PurchaseManager implements Runnable {
    /**
     * Shared handle where null means closed; openStore and closeStore keep that rule, so each
     * operation opens and closes the store itself.
     */
    private static RecordStore recordStore = null;
    public static int           requestType = 0;
    public static boolean       licensed = false;
    public static int           userId = 0;
    private static int          checkValue;    
    public static StringBuffer  postBody = new StringBuffer("");
    public static StringBuffer  url = new StringBuffer("");
    /**
     * Parallel arrays filled from a purchase response; index i of each describes the same item,
     * and itemIndex selects the one sendSms uses.
     */
    public static StringBuffer[] itemCodes;
    public static StringBuffer[] smsNumbers;
    public static StringBuffer[] itemPrices;

    /**
     * Script paths such as purc/buy.php are appended to this base, which the constructor may
     * replace.
     */
    private static String baseUrl = "http://www.game-vendor.example/"; 

    // communication info from client to purchase scripts
    public static int           responseCode = 0;
    public static int           itemIndex = 0;
    public static int           gameId = -1;
    public static int           clientId = -1;
    public static int           clientPassword = -1;
    
    // states
    public static boolean       requestPending = false; // for downloads
    public static boolean       requestDone = false;    // for UI

    public static boolean       purchaseBlocked = false;//per scaduta licenza    
    public static boolean       trialAllowed = true;  //per primo caricamento da tastiera
    public static boolean       itemsLoaded = false;    // for purchases only

    // delay in milliseconds before contacting the server
    public static int           retryDelay = 0;

    //gestione thread
    private Object 	 lock;
    /**
     * Cleared at the end of run, and destroyApp also sets it to null.
     */
    public static Thread       worker;
    
    
    private static MIDlet midlet;


    // ----------------------------------------------------------------------------    
    /**
     * Creates a request handler for the given client and game.
     */
    PurchaseManager(MIDlet m, int client, int game) {
        // Kept statically so sendSms can read application properties.
        midlet = m;

        // the JAD property Purchase-URL, when set, replaces the built-in address
        String u = m.getAppProperty("Purchase-URL");
        if (u != null && u.length() > 0)
            baseUrl = u;

        // get the client ID
        clientId = client;

        // get the game ID
        gameId = game;
        
        // Monitor for the optional retry wait in run.
        lock = new Object();
    }

   
    
    // ----------------------------------------------------------------------------    
    /**
     * Checks if the currently stored key authorizes access to the application.
     * Returns 0 on success, 1 if the record store could not be read and 2 if
     * it could not be closed.
     */
    public int checkLicense() {
        int result = 0;
        // Flags are reset on every call so results of an earlier check do not carry over.
        licensed = false;
        purchaseBlocked = false;
        userId = 0;
        
        StringBuffer appIdString = new StringBuffer("SWARE");
        // read in the user ID and auth key
        try {
            openStore(appIdString);
            
            // On first run the store is seeded with three records: eight '0' characters for the
            // user ID, eight for the check value and a single '0' for the trial counter, giving
            // record IDs 1, 2 and 3, which later reads and writeRecord rely on.
            if (recordStore.getNumRecords() == 0) { // if there are no records, initialize
                licensed = false;
                byte[]zero = {'0','0','0','0','0','0','0','0'};                
                //address user id
                recordStore.addRecord(zero, 0, 8);
                //address check value
                recordStore.addRecord(zero, 0, 8); 
                //address trial counter
                recordStore.addRecord(zero, 0, 1);
                trialAllowed = true;
                zero = null;
            }
            else {
            	// read the user id
            	byte [] data = recordStore.getRecord(1);
            	userId = Integer.parseInt(new String(data));
            	data = null;
            	
            	// A user ID of 0 skips the key check, leaving licensed and purchaseBlocked false.
            	if(userId != 0){
            		//read checkValue
            		data = recordStore.getRecord(2);
            		checkValue = Integer.parseInt(new String(data));
            		data = null; 
            		// The seeded check value 0 blocks purchases, and so does any value that fails
            		// verifyStoredKey.
            		if (checkValue == 0)
            			purchaseBlocked = true;
            		else if (verifyStoredKey())//stored check valid
            			licensed = true;
            		else
            			purchaseBlocked = true;
            	}
            	//read trial counter
           		data = recordStore.getRecord(3);
           		int trialCount = Integer.parseInt(new String(data));       		
           		data = null; 
           		// The trial counter counts down across calls. A stored 0, the seed value, allows
           		// the trial. Otherwise it is decremented, and reaching 0 allows the trial and
           		// resets it to 3. For example, a stored 2 becomes 1 with trialAllowed false, and a
           		// stored 1 becomes 0, so trialAllowed is true and 3 is written back.
           		if (trialCount<=0){
           			trialAllowed = true;
           			purchaseBlocked = false;
           		}
           		else{
           			trialCount--;
           			if (trialCount<=0){
           				trialAllowed = true;
           				trialCount = 3;
           			}
           			else
           				trialAllowed = false;
       			       			          			
           			StringBuffer temp = new StringBuffer("");
           			temp.append(trialCount);           			
      				// The counter is written as decimal text of its own length, for example the
      				// single byte "3".
      				recordStore.setRecord(3, temp.toString().getBytes(), 0, temp.length());
      				temp = null;
           		}  				
            }
        }
        catch (Exception ex) {
            result = 1;      
        }
        // Closing is tried even after a read failure; a close failure replaces result 1 with 2.
        try {
            closeStore();            
        }
        catch (Exception ex) {
            result = 2;            
        }
        
        return result;
    }

    
    private static void openStore(StringBuffer storeName) throws RecordStoreException {
        if (recordStore == null) {
            // The second argument creates the store when it does not exist yet.
            recordStore = RecordStore.openRecordStore(storeName.toString(), true);
        }
    }    

    private static void closeStore() throws RecordStoreException {
        if (recordStore != null) {
            recordStore.closeRecordStore();
            // Nulled so the next openStore reopens the store instead of reusing a closed handle.
            recordStore = null;
        }
    }    
    
    

    private boolean verifyStoredKey() {
        // Example: user ID 5 needs check value (5+1)*4+2 = 26.
        return (((userId+1) * 4) + 2) == checkValue;
    }    
    
    // ----------------------------------------------------------------------------
    /**
     * Requests a key from the purchase site that matches the current user ID.
     */
    public void requestLicense() {
        requestType = 1;
        
        // prepareRequest must come first: it clears url so the script path lands after the base
        // address, and it creates the thread started next.
        prepareRequest();
              
        url.append("purc/vallic.php");        
        worker.start();
    }    
    
    // ----------------------------------------------------------------------------    
    /**
     * Initiates a purchase transaction by contacting the purchase server.
     */
    public void requestPurchase() {
        requestType = 2;
        // Once a purchase response has been parsed, the item lists are reused, and the request
        // completes at once with responseCode 0 and no network access.
        if (!itemsLoaded) {
            prepareRequest();
            url.append("purc/buy.php");   
            worker.start();
        }else{
        	// we have already downloaded item info
            requestPending = false;
            responseCode = 0;
            requestDone = true;
        }

    }

    
    
    // ----------------------------------------------------------------------------    
    /**
     * Resets various data fields for a purchase script transaction.
     */
    public void prepareRequest() {
        // clear the content of the post and url fields 
        if (postBody.length() > 0)
        	postBody.delete(0, postBody.length());
        
        if (url.length() > 0) 
        	url.delete(0, url.length());
        	
        // Example body for gameId 7, clientId 3, clientPassword -1 and userId 0:
        // "gid=7&cid=3&cpw=-1&uid=0".
        postBody.append("gid=");
        postBody.append(gameId);
        postBody.append("&cid=");
        postBody.append(clientId);
        postBody.append("&cpw=");
        postBody.append(clientPassword);
        postBody.append("&uid=");
        postBody.append(userId);
        
        url.append(baseUrl);

        // no response received yet
        requestPending = true;
        responseCode = 0;
        requestDone = false;

        // Each request gets a new thread because a Thread can be started only once; run loops
        // while requestPending is true and clears it after one pass.
        worker = null;
        worker = new Thread(this);
	}
    
     
    // retrieve response data from buy.php or vallic.php
    public void run() {
    	HttpConnection c = null;
        DataInputStream is = null;
        DataOutputStream os = null;
        StringBuffer responseBuffer = new StringBuffer();
        Thread.currentThread();
        if (responseBuffer.length() > 0)
        	responseBuffer.delete(0, responseBuffer.length());
        	
        // Each pass ends by clearing requestPending, so the body runs once per request.
        while (worker == worker && requestPending) {
	        // Revalidation (type 3) sends an SMS instead of contacting the server; sendSms sets
	        // responseCode to 0 or 1 and leaves responseBuffer empty.
	        if (requestType == 3) {
	            // send the SMS
	        	sendSms();
	        }
	        else {
	            // contact the purchase server
	            try {
	                // if a linear retry mechanism is specified, wait appropriately
	                if (retryDelay != 0) {
	                	synchronized (lock)
	                	{
	                		try{
	                			lock.wait(45000);
	                			this.wait(retryDelay);
	                		} catch (InterruptedException e) {
	                		}
	                	}
	                    retryDelay = 0;
	                }
	
	                // open the connection
	                c = (HttpConnection) Connector.open(url.toString());
	                // The body is written and its stream closed before the input stream is opened,
	                // because opening input is what sends the request.
	                c.setRequestMethod(HttpConnection.POST);
	                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	                os = ((OutputConnection)c).openDataOutputStream();
	                os.write(postBody.toString().getBytes());
	                os.close();
	                is = new DataInputStream(((InputConnection)c).openInputStream());
	                
	
	                // read the response byte by byte
	                int ch;
	                // Each byte is appended as one char, so the response is read as single-byte
	                // text.
	                while ((ch = is.read()) != -1) {
	                    responseBuffer.append((char)ch);
	                }
	
	            } catch (Exception e) {
	                // unknown error
	                responseCode = -1;
	            }
	            
	            try { 
	            	// The status is the first three characters read as an integer, so "000..."
	            	// gives 0. This step overrides a -1 left by a connection failure: an empty
	            	// body gives 2, and a short or non-numeric prefix gives -1.
	            	if (responseBuffer.length() <= 0) {
	                    // empty response
	                    responseCode = 2;
	                }
	                else { 
	                    // non-empty response
	                    responseCode = Integer.parseInt                  		
	                        (responseBuffer.toString().substring(0, 3));
	                }            
	        	}
	        	catch (Exception e) {
	        		responseCode = -1;
	        	}
	        	
	            // Each resource is closed in its own try, so one failing close does not skip the
	            // others.
	            try {
	                if (c != null) {
	                	c.close();
	                }
	                c = null;
	            } catch (IOException e) {}
	
	            try {
	                if (is != null) {
	                    is.close();
	                }
	                is = null;
	            } catch (IOException e) {}
	
	            try {
	                if (os != null) {
	                    os.close();
	                }
	                os = null;
	            } catch (IOException e) {}
	        }
        requestPending = false;        
        }
        
        // Runs for every request type once the loop ends; each case applies its result only when
        // responseCode is 0.
        switch (requestType) {
            case 1:
                if (responseCode == 0) {
                	//substring(4, response.length()) prende solo l'ultima parte della stringa
                    // successful response - update the record store
                	checkValue = Integer.parseInt(responseBuffer.toString().substring(4, responseBuffer.length()));
                	if (verifyStoredKey()){
                		writeRecord(checkValue,2,8);
                		licensed = true;
                		purchaseBlocked = false;
                	}
                }
                break;                
            case 2:
                // After the status, characters 4 to 7 give the item count. Then come that many
                // comma-terminated item codes, SMS numbers and prices, and finally the user ID up
                // to the end. For example, "000 0002A1,B2,111,222,10,20,42" gives codes A1 and B2,
                // numbers 111 and 222, prices 10 and 20, and user ID 42.
                if (responseCode == 0 && responseBuffer.length() > 10) {// esposizione servizi a pagamento
                    //substring(4, 8) prende i caratteri da 4 a 7, il numero degli items
                    itemCodes = 
                        new StringBuffer[Integer.parseInt
                        (responseBuffer.toString().substring(4, 8))];                    
                    // parse out item codes
                    char ch;
                    int ptr = 8;
                    int itemPtr = 0;
                    
                    // Each item ends at its comma, so the loop stops after count commas with ptr
                    // on the first character of the next list; an empty item between two commas
                    // leaves a null entry.
                    while (itemPtr < itemCodes.length) {
                        ch = responseBuffer.charAt(ptr++);
                        if (ch == ',') {
                            itemPtr++;
                        }else{
                        	if (itemCodes[itemPtr] == null)
                            itemCodes[itemPtr] = new StringBuffer();
                        	itemCodes[itemPtr].append((char)ch);                        	
                        }
                    }
                    // parse out sms numbers
                    smsNumbers = new StringBuffer[itemCodes.length];               
                    itemPtr = 0;
                    while (itemPtr < smsNumbers.length) {
                        ch = responseBuffer.charAt(ptr++);
                        if (ch == ',') {
                            itemPtr++;
                        }else{
                        	if (smsNumbers[itemPtr] == null)
                        	smsNumbers[itemPtr] = new StringBuffer();
                        	smsNumbers[itemPtr].append((char)ch);
                        }
                    }
                    // parse out prices
                    itemPrices = new StringBuffer[itemCodes.length];                    
                    itemPtr = 0;
                    while (itemPtr < itemPrices.length) {
                        ch = responseBuffer.charAt(ptr++);
                        if (ch == ',') {
                            itemPtr++;
                        }else{
                        	if (itemPrices[itemPtr] == null)
                            itemPrices[itemPtr] = new StringBuffer();
                        	itemPrices[itemPtr].append((char)ch);
                        }
                    }
                    // get user ID
                    userId = Integer.parseInt                  		
                        (responseBuffer.toString().substring(ptr, responseBuffer.length()));
                    
                    // The user ID from the server is stored zero-padded in record 1, for example
                    // 42 as "00000042".
                    writeRecord(userId,1,8);

                    itemsLoaded = true;
                }
                break;                
            case 3:
                // On success, 3 is written to the trial counter record and trialAllowed is
                // cleared, so checkLicense counts down from 3 again.
                if (responseCode == 0) {//rivalidazione 
                    // success - reset the trial counter
                	 retryDelay = 20000;
                	 StringBuffer temp;                	
                	 StringBuffer appIdString = new StringBuffer("SWARE");
                     try {
                         openStore(appIdString);
                         temp = new StringBuffer("");
                      	 temp.append(3);
                      	recordStore.setRecord(3, temp.toString().getBytes(), 0, temp.length());
                          closeStore();
                          trialAllowed = false;                      	    
                      	 temp = null;
                      }
                      catch (Exception ex) {
                          // unknown error
                      }
                }
                break;
        }
                
        // Cleared after every request, so a set delay applies to one pass at most; requestDone is
        // set only after all results are stored, so a UI polling it sees final values.
        retryDelay = 0; 
        requestDone = true;
        worker = null;
	}
    
    
    /**
     * Writes value as decimal text left-padded with '0' to len characters into record pos, so 26
     * with len 8 gives "00000026"; a longer value is written unpadded. Store errors are ignored.
     */
    private static void writeRecord (int value, int pos, int len){
    	StringBuffer temp;                	
   	 	StringBuffer appIdString = new StringBuffer("SWARE");
        temp = new StringBuffer("");
        temp.append(value);        
        if (temp.length() < len) {
            int padLength = len - temp.length();
            for (int i = 0; i < padLength; i++) {
                temp.insert(0, '0');
            }
        }
        try {
            openStore(appIdString);
            recordStore.setRecord(pos, temp.toString().getBytes(), 0, temp.length());
            closeStore();
        }
        catch (Exception e) {
            // unknown error
        }
        temp = null;        
    }
    
    
    // ----------------------------------------------------------------------------    
    /**
     * Starts a revalidation request.
     */
    public void requestRevalidate() {
        // requestType is set before prepareRequest and the path is appended after it; run reads
        // the type to send an SMS instead of posting.
        requestType = 3;
        prepareRequest();
        url.append("purc/vallic.php");        
        worker.start();
    }    
    
    
    
    // ----------------------------------------------------------------------------    
    /**
     * Send a revalidation SMS.
     */
    public void sendSms() {
        String smsPort = midlet.getAppProperty("SMS-Port");
        
        MessageConnection smsconn = null;
        StringBuffer smsConnectionString = new StringBuffer("");
        StringBuffer smsMessage = new StringBuffer("");
        smsConnectionString.append("sms://");        
        // Needs a prior purchase response: smsNumbers and itemCodes must be filled, itemIndex must
        // be in range, and the item code must have at least two characters.
        smsConnectionString.append(smsNumbers[itemIndex]);            
        smsMessage.append("SW SWGAME");
        // Example: code "A1", clientId 3, gameId 7 and userId 42 give "SW SWGAMEA1 3:7:42".
        smsMessage.append(itemCodes[itemIndex].toString().substring(0, 2));        
        smsMessage.append(" ");
        smsMessage.append(clientId);
        smsMessage.append(":"); 
        smsMessage.append(gameId);
        smsMessage.append(":"); 
        smsMessage.append(userId);
        
        try {
            // send sms message
            smsconn = 
                (MessageConnection) Connector.open(smsConnectionString.toString());
            TextMessage message = 
                (TextMessage) smsconn.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(smsMessage.toString());
            smsconn.send(message);
            responseCode = 0;
        }
        catch (Exception ioe) {
            // unknown error
            responseCode = 1;
        } 
        finally {
        	if (smsconn != null) {
        		try {
                	smsconn.close();
                }
                catch (Exception ioe) {
                	// unknown error
                }
                finally {
                	smsconn = null;
                }        		
            }        	
        }
    }  
}
