package unnamed;

import com.seven.client.Z7Socrates;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Serves both directions of a chunked transfer protocol on one transport channel. Incoming
 * requests go to the registered download providers or upload receivers. Responses and send
 * outcomes for its own requests go to the download listeners or upload tasks.
 */
public class TransferService implements RequestHandler, ResponseHandler {
	private Logger logger;
	private short serviceId;
	private Transport transport;
	private byte channelId;
	
	public AccountList downloadListeners;
	public AccountList uploadTasks;
	private AccountList uploadReceivers;
	private AccountList downloadProviders;
	/**
	 * Maps each outgoing request table to the command id of that request. The same table is also
	 * the token given to the transport. An entry leaves on the first response, send failure or
	 * abort for that token.
	 */
	private ObjectTable pendingRequests;
	
	
	/**
	 * All listener, task, provider and receiver lists start empty. The transport and channel given
	 * here are used for every send and reply.
	 */
	public TransferService(short serviceId, Transport transport, byte channelId) {
		this.logger = Logger.createInstance();
		this.serviceId = serviceId;
		this.transport = transport;
		this.channelId = channelId;
		
		this.downloadListeners = new AccountList();
		this.uploadTasks = new AccountList();
		this.uploadReceivers = new AccountList();
		this.downloadProviders = new AccountList();
		this.pendingRequests = new ObjectTable();
	}
	
	/**
	 * Asks the peer for size bytes of objectId starting at offset. Returns the transport status.
	 * When that status is an error, no pending entry remains for this request.
	 */
	public final Status sendDownloadChunkRequest(Object objectId, Address address, int offset, int size) {
		// This table is both the pending-request key and the send token, so the callbacks find the
		// saved offset and size through it.
		final AccountTable request = new AccountTable();
		
		// Fields: 1 = service id, 2 = object id, 6 = offset, 7 = size
		request.put(1, new Short(this.serviceId));
		request.put(2, objectId);
		request.put(6, new Integer(offset));
		request.put(7, new Integer(size));
		
		// 4 = download chunk request
		this.pendingRequests.put(request, new Short((short) 4));
		
		final Status status;
		// The entry is stored before sending, so it is already present when the transport calls
		// back with this token. handleRequest replies with the same service id.
		if (Status.isError(status = this.transport.send(this.channelId, address, Z7Socrates.TRANSFER_SERVICE, (short) 4, request, this, request))) {
			this.logger.error("Failed to send download chunk request, error " + status);
			this.pendingRequests.remove(request);
		}
		
		return status;
	}
	
	
	/**
	 * chunk must not be null, since its length is read below. lastChunk and totalSize are passed
	 * through unchanged.
	 */
	public final Status sendUploadChunkRequest(Object objectId, Address address, int offset, byte[] chunk, int totalSize, boolean lastChunk) {
		final AccountTable request = new AccountTable();
		
		// Fields: 1 = service id, 2 = object id, 6 = offset, 5 = total size, 8 = last chunk
		request.put(1, new Short(this.serviceId));
		request.put(2, objectId);
		request.put(6, new Integer(offset));
		request.put(5, new Integer(totalSize));
		request.put(8, new Boolean(lastChunk));
		
		// The copy is taken before fields 9 and 7 are added. The chunk bytes therefore travel only
		// in the sent message and are not kept while the request is pending.
		final AccountTable message = request.copy();
		
		// 9 = chunk data, 7 = size
		message.put(9, chunk);
		// Field 7 goes only into the kept request, and the peer takes the size from the chunk
		// length instead. For example, offset 4096 with a 1024-byte chunk keeps 6=4096 and 7=1024,
		// so a success response moves the upload offset to 5120.
		request.put(7, new Integer(chunk.length));
		
		// 13 = upload chunk request
		this.pendingRequests.put(request, new Short((short) 13));

		final Status status;
		// The message with the chunk is what goes out. The request holding only metadata comes
		// back as the token.
		if (Status.isError(status = this.transport.send(this.channelId, address, Z7Socrates.TRANSFER_SERVICE, (short) 13, message, this, request))) {
			this.logger.error("Failed to send upload chunk request, error " + status);
			this.pendingRequests.remove(request);
		}
		
		return status;
	}
	
	
	public final void addDownloadListener(DownloadListener downloadListener) {
		this.downloadListeners.add(downloadListener);
	}
	
	public final void removeDownloadListener(DownloadListener downloadListener) {
		this.downloadListeners.remove(downloadListener);
	}
	
	public final void addUploadTask(AttachmentUpload uploadTask) {
		this.uploadTasks.add(uploadTask);
	}
	
	public final void removeUploadTask(AttachmentUpload uploadTask) {
		this.uploadTasks.remove(uploadTask);
		MainScreen.refresh();
	}
	
	public final void addDownloadProvider(DownloadProvider downloadProvider) {
		this.downloadProviders.add(downloadProvider);
	}
	
	public final void addUploadReceiver(UploadReceiver uploadReceiver) {
		this.uploadReceivers.add(uploadReceiver);
	}
	
	
	/**
	 * Each request id gets a reply of id+1 on success or id+2 on error: 1→2/3, 4→5/6, 7→8/9,
	 * 10→11/12, 13→14/15, 16→17/18. Error replies carry a ProtocolException in field 4.
	 */
	public final Status handleRequest(Address dest, byte channelId, Object token, short commandId, AccountTable message) {
		// Retrieve object id
		final Object objectId = message.get(2);
		
		Status status = Status.SUCCESS;
		
		// Prepare the response message
		final AccountTable response = new AccountTable();
		response.put(1, new Short(this.serviceId));
		
		// Reply the response
		short responseId = 0;
		
		// Process the request
		switch (commandId) {
			case 1 : { // download info request
			  {
				  // Log
				  this.logger.info("Processing download info for object '" + objectId + "'");
				  
				  final int[] pSize = {-1};
				  final Object[] pInfo = {null};
				  
				  // Inquiry every data provider
				  status = Status.NOT_FOUND;
				  // This stops at the first provider whose result is not NOT_FOUND, so
				  // registration order decides which provider answers. With no providers the
				  // status stays NOT_FOUND and an error reply is sent.
				  for (int i = 0, count = this.downloadProviders.size(); i < count && status.equals(Status.NOT_FOUND); ++i)
					  status = ((DownloadProvider)this.downloadProviders.get(i)).getObjectInfo(objectId, pSize, pInfo);
	
				  // Check result
				  if (Status.isError(status)) {
					  this.logger.error("Failed to get object info for object '" + objectId + "', error " + status);
					  response.put(4, new ProtocolException(ErrorCategory.INTERNAL, status));
					  responseId = 3;
					  // This break leaves the whole switch, not just the block, so the error reply
					  // set above is still sent.
					  break;
				  }
				  // NOT_FOUND reaches this branch only if Status.isError does not count it as an
				  // error.
				  if (status.equals(Status.NOT_FOUND)) {
					  this.logger.error("No provider available for object '" + objectId + "'");
					  response.put(4, new ProtocolException(ErrorCategory.INTERNAL, status, "Data receiver not available"));
					  responseId = 3;
					  break;
				  }
				  
				  response.put(5, new Integer(pSize[0]));
				  response.put(3, pInfo[0]);
				  responseId = 2;
			  }
			  break;
			}
			
			case 4 : { // download chunk request
			  // Get parameters
			  {
				  final int offset = message.getInt(6, -1);
				  final int size = message.getInt(7, -1);

				  // Log
				  this.logger.info("Processing download chunk for object '" + objectId + "', offset " + offset + ", size " + size);
				  
				  final byte[][] pChunk = {null};
				  final int[] pTotalSize = {-1};
				  final boolean[] pLastChunk = {false};
				  
				  // Inquiry every data provider
				  status = Status.NOT_FOUND;
				  // Same first-match rule as the info request. The log line appears only when a
				  // chunk array has been filled in.
				  for (int i = 0, count = this.downloadProviders.size(); i < count && status.equals(Status.NOT_FOUND); ++i){
					  status = ((DownloadProvider)this.downloadProviders.get(i)).getObjectData(objectId, offset, size, pChunk, pTotalSize, pLastChunk);
					  if(pChunk[0] != null)
						this.logger.info("Got " + pChunk[0].length + " bytes of data from data provider");
				  }
	
				  // Check result
				  if (Status.isError(status)) {
					  this.logger.error("Failed to get object data for object '" + objectId + "', offset " + offset + ", size " + size + ", total size " + pTotalSize[0] + ", error " + status);
					  // Only FILE_TOO_LARGE is reported with the FILE_SIZE category. Every other
					  // error is reported as INTERNAL.
					  if (status.equals(Status.FILE_TOO_LARGE)) {
						  response.put(4, new ProtocolException(ErrorCategory.FILE_SIZE, status, "File size is too big."));
					  } else {
						  response.put(4, new ProtocolException(ErrorCategory.INTERNAL, status));
					  }
					  responseId = 6;
					  break;
				  }
				  if (status.equals(Status.NOT_FOUND)) {
					  this.logger.error("No provider available for object '" + objectId + "'");
					  response.put(4, new ProtocolException(ErrorCategory.INTERNAL, status, "Data receiver not available"));
					  responseId = 6;
					  break;
				  }
				  
				  response.put(5, new Integer(pTotalSize[0]));
				  response.put(9, pChunk[0]);
				  response.put(8, new Boolean(pLastChunk[0]));
				  responseId = 5;
			  }
			  break;
			}
			
			case 7 : { // download cancel request
			  {
				  // Log
				  this.logger.info("Processing download cancel for object '" + objectId + "'");
				  
				  // Inquiry every data provider
				  status = Status.NOT_FOUND;
				  for (int i = 0, count = this.downloadProviders.size(); i < count && status.equals(Status.NOT_FOUND); ++i)
					  status = ((DownloadProvider)this.downloadProviders.get(i)).releaseResources(objectId);
	
				  // Check result
				  if (Status.isError(status)) {
					  this.logger.error("Failed to release provider resources for object '" + objectId + "', error " + status);
					  response.put(4, new ProtocolException(ErrorCategory.INTERNAL, status));
					  responseId = 9;
					  break;
				  }
				  if (status.equals(Status.NOT_FOUND)) {
					  this.logger.error("No provider available for object '" + objectId + "'");
					  response.put(4, new ProtocolException(ErrorCategory.INTERNAL, status, "Data provider not available"));
					  responseId = 9;
					  break;
				  }
				  
				  responseId = 8;
			  }
			  break;
			}
			
			case 10 : { // upload info request
			  // Get parameters
			  {
				  final int totalSize = message.getInt(5, -1);
				  final Object info = null;
				  
				  // Log
				  this.logger.info("Processing upload info for object '" + objectId + "', total size " + totalSize);
				  
				  // Inquiry every data receiver
				  status = Status.NOT_FOUND;
				  for (int i = 0, count = this.uploadReceivers.size(); i < count && status.equals(Status.NOT_FOUND); ++i)
					  status = ((UploadReceiver)this.uploadReceivers.get(i)).setObjectInfo(objectId, totalSize, info);
	
				  // Check result
				  if (Status.isError(status)) {
					  this.logger.error("Failed to set object info for object '" + objectId + "', error " + status);
					  response.put(4, new ProtocolException(ErrorCategory.INTERNAL, status));
					  responseId = 12;
					  break;
				  }
				  if (status.equals(Status.NOT_FOUND)) {
					  this.logger.error("No receiver available for object '" + objectId + "'");
					  response.put(4, new ProtocolException(ErrorCategory.INTERNAL, status, "Data receiver not available"));
					  responseId = 12;
					  break;
				  }
				  
				  responseId = 11;
			  }
			  break;
			}
			
			case 13 : { // upload chunk request
			  // Get parameters
			  {
				  final int offset = message.getInt(6, -1);
				  // Field 9 must be present because chunk.length is read below. The sender puts no
				  // field 7, so the chunk length is the only size available here.
				  final byte[] chunk = message.getBytes(9);
				  final int totalSize = message.getInt(5, -1);
				  final boolean lastChunk = message.getBoolean(8, false);
				  
				  // Log
				  this.logger.info("Processing upload chunk for object '" + objectId + "', offset " + offset + ", size " + chunk.length + ", total size " + totalSize + ", last chunk " + lastChunk);
				  
				  // Inquiry every data receiver
				  status = Status.NOT_FOUND;
				  for (int i = 0, count = this.uploadReceivers.size(); i < count && status.equals(Status.NOT_FOUND); ++i)
					  status = ((UploadReceiver)this.uploadReceivers.get(i)).setObjectData(objectId, offset, chunk, totalSize, lastChunk);
	
				  // Check result
				  if (Status.isError(status)) {
					  this.logger.error("Failed to set object data for object '" + objectId + "', offset " + offset + ", size " + chunk.length + ", total size " + totalSize + ", error " + status);
					  if (status.equals(Status.FILE_TOO_LARGE)) {
						  response.put(4,new ProtocolException(ErrorCategory.FILE_SIZE, status, "File size is too big."));
					  } else {
						  response.put(4,new ProtocolException(ErrorCategory.INTERNAL, status));
					  }
					  responseId = 15;
					  break;
				  }
				  if (status.equals(Status.NOT_FOUND)) {
					  this.logger.error("No receiver available for object '" + objectId + "'");
					  response.put(4, new ProtocolException(ErrorCategory.INTERNAL, status, "Data receiver not available"));
					  responseId = 15;
					  break;
				  }
				  
				  responseId = 14;
			  }
			  break;
			}
			
			case 16 : { // upload cancel request
			  {
				  // Log
				  this.logger.info("Processing upload cancel for object '" + objectId + "'");
				  
				  // Inquiry every data receiver
				  status = Status.NOT_FOUND;
				  for (int i = 0, count = this.uploadReceivers.size(); i < count && status.equals(Status.NOT_FOUND); ++i)
					  status = ((UploadReceiver)this.uploadReceivers.get(i)).releaseResources(objectId);
	
				  // Check result
				  if (Status.isError(status)) {
					  this.logger.error("Failed to release receiver resources for object '" + objectId + "', error " + status);
					  response.put(4, new ProtocolException(ErrorCategory.INTERNAL, status));
					  responseId = 18;
					  break;
				  }
				  if (status.equals(Status.NOT_FOUND)) {
					  this.logger.error("No receiver available for object '" + objectId + "'");
					  response.put(4, new ProtocolException(ErrorCategory.INTERNAL, status, "Data receiver not available"));
					  responseId = 18;
					  break;
				  }
				  
				  responseId = 17;
			  }
			  break;
			}
			
			// Unknown commands leave responseId at 0. No reply is sent then, and INVALID is
			// returned instead of the transport status.
			default : {
				this.logger.error("Received request with invalid command id " + commandId);
				status = Status.INVALID;
			}
		}
		
		// Abort if request failed
		if (responseId == 0)
			 return Status.INVALID;
		
		// Reply
		status = this.transport.reply(channelId, dest, Z7Socrates.TRANSFER_SERVICE, responseId, response, token);
		
		// Return status
		return status;
	}
	
	
	/**
	 * The token must be the request table stored by one of the send methods. Anything else, or a
	 * table with no pending entry, returns INVALID without notifying anyone.
	 */
	public final Status handleResponse(Object token, short commandId, AccountTable message) {
		Status status = Status.SUCCESS;
		
		// Retrieve data from the request token (saved parameters from the request)
		if (!(token instanceof AccountTable)) {
			status = Status.INVALID;
			return status;
		}
		final AccountTable request = (AccountTable)token;
		
		// Get corresponding pending request
		final Short pendingRequest;
		// Removing the entry here means each request is matched at most once. A second or late
		// response for the same token is rejected.
		if ((pendingRequest = (Short)this.pendingRequests.remove(request)) == null) {
			status = Status.INVALID;
			this.logger.error("Corresponding request not found for a received response");
			return status;
		}
		
		// Process the response
		switch (commandId) {
			// Cases follow the response command id, not the saved request id.
			case 2 : { // download info response
			  {
				  {
					// Call the download listeners
					for (int i = 0; i < downloadListeners.size(); ++i) {
						final DownloadListener downloadListener = (DownloadListener)downloadListeners.get(i);
						downloadListener.onInfo();
					}
				  }
			  }
			  break;
			}
			
			case 3 : { // download info error response
				  // Parse fields
				  final ProtocolException error = message.getError(4);
				  
				  // Call the download listeners
				  for (int i = 0; i < this.downloadListeners.size(); ++i) {
					  final DownloadListener downloadListener = (DownloadListener)this.downloadListeners.get(i);
					  downloadListener.onInfoError(error);
				  }
			  break;
			}
			
			case 5 : { // download chunk response
			  // Parse fields
			  {
				  final int totalSize = message.getInt(5, -1);
				  final byte[] chunk = message.getBytes(9);
				  final boolean lastChunk = message.getBoolean(8, false);
				  // The offset comes from the saved request because the response does not carry
				  // one.
				  final int offset = request.getInt(6, -1);
				  
				  // Call the download listeners
				  for (int i = 0; i < this.downloadListeners.size(); ++i) {
					  final DownloadListener downloadListener = (DownloadListener)this.downloadListeners.get(i);
					  downloadListener.onChunkReceived(offset, chunk, lastChunk);
				  }
			  }
			  break;
			}
			
			case 6 : { // download chunk error response
			  // Parse fields
			  {
			  	 final ProtocolException error = message.getError(4);
				 final int offset = request.getInt(6, -1);
				 final int size = request.getInt(7, -1);
				  
				  // Call the download listeners
				  for (int i = 0; i < this.downloadListeners.size(); ++i) {
					  final DownloadListener downloadListener = (DownloadListener)this.downloadListeners.get(i);
					  downloadListener.onChunkError(offset, size, error);
				  }
			  }
			  break;
			}
			
			case 8 : { // download cancel response
			  {
				  // Call the download listeners
				  for (int i = 0; i < this.downloadListeners.size(); ++i) {
					  final DownloadListener downloadListener = (DownloadListener)this.downloadListeners.get(i);
					  downloadListener.onCanceled();
				  }
			  }
			  break;
			}
			
			case 9 : { // download cancel error response
				  // Parse fields
				  final ProtocolException error = message.getError(4);
				  
				  // Call the download listeners
				  for (int i = 0; i < this.downloadListeners.size(); ++i) {
					  final DownloadListener downloadListener = (DownloadListener)this.downloadListeners.get(i);
					  downloadListener.onCancelError(error);
				  }
			  break;
			}
			
			case 11 : { // upload info response
			  {
				  // Call the upload tasks
				  for (int i = 0; i < this.uploadTasks.size(); ++i) {
					  final AttachmentUpload uploadTask = (AttachmentUpload)this.uploadTasks.get(i);
				    // Call the listener
				    uploadTask.logger.debug("infoUploaded");
				    uploadTask.service.removeUploadTask(uploadTask);
				  }
			  }
			  break;
			}
			
			case 12 : { // upload info error response
				  // Parse fields
				  final ProtocolException error = message.getError(4);
				  
				  // Call the upload tasks
				  for (int i = 0; i < this.uploadTasks.size(); ++i) {
					  final AttachmentUpload uploadTask = (AttachmentUpload)this.uploadTasks.get(i);
					  uploadTask.onError(error);
				  }
				  
				  return Status.SUCCESS;
			}
			
			case 14 : { // upload chunk response
			  // Parse fields
			  {
				  // Size is field 7 of the saved request, which sendUploadChunkRequest set to the
				  // chunk length.
				  final int offset = request.getInt(6, -1);
				  final int size = request.getInt(7, -1);
				  
				  // Inform all listeners that a chunk was uploaded
				  for (int i=0; i<uploadTasks.size(); ++i) {
				  	AttachmentUpload uploadTask = (AttachmentUpload)uploadTasks.get(i);
					  
				    int totalSize = uploadTask.totalSize;
				    // The same offset and size are applied to every registered upload task. For
				    // example, totalSize 10000, offset 8192 and size 1808 give chunkEnd 10000 and
				    // remaining 0.
				    final int chunkEnd = offset + size;
				    uploadTask.offset = chunkEnd;
				    final int remaining = totalSize - chunkEnd;
				    
				    uploadTask.logger.debug(uploadTask.owner.name + " chunkUploaded. offset=" + chunkEnd + "  remaining=" + remaining);
				    try {
				      // A negative remaining value also ends the current attachment.
				      if (remaining <= 0) {
				        if(uploadTask.attachmentIndex<uploadTask.attachments.size()) { // Next attachment
				        	uploadTask.logger.info("Next Attachment");
				        	// attachmentIndex always points at the next attachment not yet opened.
				        	// It is advanced as the attachment is taken.
				        	Attachment att = (Attachment)(uploadTask.attachments.elementAt(uploadTask.attachmentIndex++));
				        	uploadTask.openAttachment( att, (FileConnection)Connector.open(att.getUrl(), Connector.READ));
				        	// Offset and stream are reset so the next chunk reads the new file
				        	// from its start. A fresh PendingTask stamped with the current time is
				        	// created before scheduling.
				        	uploadTask.offset = 0;
				        	uploadTask.stream = null;
				        	uploadTask.task = new PendingTask();
				        	uploadTask.task.startTime = Z7Socrates.getCurrentTime();
				        	Dispatcher.getInstance().schedule(uploadTask);
				        } else { // Done
				          uploadTask.logger.info("All attachments uploaded");
									MailMessage sentMessage = uploadTask.owner.getStorage().getMailBody(uploadTask.message.mailId, uploadTask.message.folderId);
									// A failed delivery moves the mail from the Outbox to Drafts, and a
									// delete removes it: then there is nothing left to move to Sent.
									if (sentMessage != null) {
										// 5 = Sent folder
										sentMessage.set(MailFields.FOLDER_ID, new Integer(5));
										// The old folder and id are read before the folder is
										// overwritten with 5, because deleteMailLocal below needs the
										// previous values.
										short oldFolder = uploadTask.message.folderId;
										short oldId = uploadTask.message.localId;
										uploadTask.message.folderId = 5;
										sentMessage.setDraft(false);
										// The Outbox copy is deleted only once the Sent copy is saved; a
										// failed save or delete is logged. The task is still removed and
										// its stream and connection are still closed.
										try {
											uploadTask.owner.getStorage().saveNewMail(uploadTask.message, sentMessage);
											try {
												uploadTask.owner.getStorage().deleteMailLocal(oldFolder, oldId);
											} catch (Exception ex) {
												uploadTask.logger.error("Couldn't delete from outbox");
											}
										} catch (Exception e) {
											uploadTask.logger.error("Couldn't save to sent");
										}
									}
									uploadTask.service.removeUploadTask(uploadTask);
									uploadTask.stream.close();
				          uploadTask.connection.close();
				          uploadTask.logger.info("Upload done");
				        }
				      } else { // Next chunk
				        uploadTask.logger.info("Scheduling next upload task");
				      	uploadTask.task = new PendingTask();
				      	uploadTask.task.startTime = Z7Socrates.getCurrentTime();
				      	Dispatcher.getInstance().schedule(uploadTask);
				      }
				    } catch (IOException ioe) {
				      // An IOException from opening the next file or closing the stream or
				      // connection is only logged here, and the task is not scheduled again.
				      uploadTask.logger.warn("Error uploading chunk, offset=" + chunkEnd + " m_offset=" + uploadTask.offset + " size=" + size + " remaining=" + remaining);
				    }
				  }
			  }
			  break;
			}
			
			case 15 : { // upload chunk error response
			  // Parse fields
			  {
				  final ProtocolException error = message.getError(4);
				  final int offset = request.getInt(6, -1);
				  final int size = request.getInt(7, -1);
				  
				  // Call the upload tasks
				  for (int i = 0; i < this.uploadTasks.size(); ++i) {
					  final AttachmentUpload uploadTask = (AttachmentUpload)this.uploadTasks.get(i);
					  uploadTask.onChunkError(offset, size, error);
				  }
			  }
			  break;
			}
			
			case 17 : { // upload cancel response
			  {

				  // Call the upload tasks
				  for (int i=0; i<uploadTasks.size(); ++i) {
				  	AttachmentUpload uploadTask = (AttachmentUpload)uploadTasks.get(i);
				    uploadTask.logger.debug("uploadCanceled");
				    uploadTask.service.removeUploadTask(uploadTask);
				    MainScreen.refresh();
				  }
			  }
			  break;
			}
			
			case 18 : { // upload cancel error response
				  // Parse fields
				  final ProtocolException error = message.getError(4);
				  
				  // Call the upload tasks
				  for (int i = 0; i < this.uploadTasks.size(); ++i) {
					  final AttachmentUpload uploadTask = (AttachmentUpload)this.uploadTasks.get(i);
					  uploadTask.logger.warn("uploadCancelFailed, error=" + error);
				    uploadTask.service.removeUploadTask(uploadTask);
				    MainScreen.refresh();
				  }
			  break;
			}
			
			default : {
				// Invalid response command id
				this.logger.error("Received response with invalid command id " + commandId);
				status = Status.INVALID;
			}
		}
		
		return status;
	}
	
	
	/**
	 * The pending entry stays until a response, send failure or abort arrives for this token.
	 */
	public final void onSendComplete(Address dest, Object token) {
		// Nothing to do
	}
	
	
	/**
	 * Removes the pending entry, so a later response for this token is rejected by handleResponse.
	 * Unknown tokens and request ids outside the six known ones are ignored. The status byte is
	 * turned into a Status through Status.fromCode.
	 */
	public final void onSendFailed(Address dest, Object token, byte status) {
		// Retrieve data from the request token (saved parameters from the request)
		if (!(token instanceof AccountTable)) {
			return;
		}
		final AccountTable request = (AccountTable)token;
		
		// Get corresponding pending request
		final Short pendingRequest;
		if ((pendingRequest = (Short)this.pendingRequests.remove(request)) == null) {
			return;
		}
		final short requestId = pendingRequest.shortValue();
		
		// Set error type
		final ProtocolException error = new ProtocolException(ErrorCategory.SEND, Status.fromCode(status));
		
		// Call the listeners
		if (requestId == 1) { // download info request
		  // Call the download listeners
		  for (int i = 0; i < this.downloadListeners.size(); ++i) {
			  final DownloadListener downloadListener = (DownloadListener)this.downloadListeners.get(i);
			  downloadListener.onInfoError(error);
		  }
		} else if (requestId == 4) { // download chunk request
			// Get parameters
			final int offset = request.getInt(6, -1);
			final int size = request.getInt(7, -1);
			
			// Call the download listeners
			for (int i = 0; i < this.downloadListeners.size(); ++i) {
				final DownloadListener downloadListener = (DownloadListener)this.downloadListeners.get(i);
				downloadListener.onChunkError(offset, size, error);
			}
		} else if (requestId == 7) { // download cancel request
			// Call the download listeners
			for (int i = 0; i < this.downloadListeners.size(); ++i) {
				final DownloadListener downloadListener = (DownloadListener)this.downloadListeners.get(i);
				downloadListener.onCancelError(error);
			}
		} else if (requestId == 10) { // upload info request
			// Call the upload tasks
			for (int i = 0; i < this.uploadTasks.size(); ++i) {
				final AttachmentUpload uploadTask = (AttachmentUpload)this.uploadTasks.get(i);
				uploadTask.onError(error);
			}
		} else if (requestId == 13) { // upload chunk request
			// Get parameters
			final int offset = request.getInt(6, -1);
			final int size = request.getInt(7, -1);
			
			// Call the upload tasks
			for (int i = 0; i < this.uploadTasks.size(); ++i) {
				final AttachmentUpload uploadTask = (AttachmentUpload)this.uploadTasks.get(i);
				uploadTask.onChunkError(offset, size, error);
			}
		} else if (requestId == 16) { // upload cancel request
			// Call the upload tasks
			for (int i = 0; i < this.uploadTasks.size(); ++i) {
				final AttachmentUpload uploadTask = (AttachmentUpload)this.uploadTasks.get(i);
				uploadTask.onError(error);
			}
		}
	}
	
	
	/**
	 * Uses the same routing as onSendFailed, but always reports ABORT with ABORTED. As there, the
	 * pending entry is dropped before any listener or task is called.
	 */
	public final void onAbort(Address dest, Object token) {
		// Retrieve data from the request token (saved parameters from the request)
		if (!(token instanceof AccountTable)) {
			return;
		}
		final AccountTable request = (AccountTable)token;
		
		// Get corresponding pending request
		final Short pendingRequest;
		if ((pendingRequest = (Short)this.pendingRequests.remove(request)) == null) {
			return;
		}
		final short requestId = pendingRequest.shortValue();
		
		// Set error type
		final ProtocolException error = new ProtocolException(ErrorCategory.ABORT, Status.ABORTED);
		
		// Call the listeners
		if (requestId == 1) { // download info request
		  // Call the download listeners
		  for (int i = 0; i < this.downloadListeners.size(); ++i) {
			  final DownloadListener downloadListener = (DownloadListener)this.downloadListeners.get(i);
			  downloadListener.onInfoError(error);
		  }
		} else if (requestId == 4) { // download chunk request
			// Get parameters
			final int offset = request.getInt(6, -1);
			final int size = request.getInt(7, -1);
			
			// Call the download listeners
			for (int i = 0; i < this.downloadListeners.size(); ++i) {
				final DownloadListener downloadListener = (DownloadListener)this.downloadListeners.get(i);
				downloadListener.onChunkError(offset, size, error);
			}
		} else if (requestId == 7) { // download cancel request
			// Call the download listeners
			for (int i = 0; i < this.downloadListeners.size(); ++i) {
				final DownloadListener downloadListener = (DownloadListener)this.downloadListeners.get(i);
				downloadListener.onCancelError(error);
			}
		} else if (requestId == 10) { // upload info request
			// Call the upload tasks
			for (int i = 0; i < this.uploadTasks.size(); ++i) {
				final AttachmentUpload uploadTask = (AttachmentUpload)this.uploadTasks.get(i);
				uploadTask.onError(error);
			}
		} else if (requestId == 13) { // upload chunk request
			// Get parameters
			final int offset = request.getInt(6, -1);
			final int size = request.getInt(7, -1);
			
			// Call the upload tasks
			for (int i = 0; i < this.uploadTasks.size(); ++i) {
				final AttachmentUpload uploadTask = (AttachmentUpload)this.uploadTasks.get(i);
				uploadTask.onChunkError(offset, size, error);
			}
		} else if (requestId == 16) { // upload cancel request
			// Call the upload tasks
			for (int i = 0; i < this.uploadTasks.size(); ++i) {
				final AttachmentUpload uploadTask = (AttachmentUpload)this.uploadTasks.get(i);
				uploadTask.onError(error);
			}
		}
	}
}
