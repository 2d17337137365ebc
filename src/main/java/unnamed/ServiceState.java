/*
 * Holds a short state id and a byte flag, and converts them to and from three bytes. writeTo emits
 * the id as two big-endian bytes and then the flag, and readFrom reads them back in that same
 * order, so the two methods must change together. I/O failures are logged and returned as a
 * Status, not thrown.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ServiceState {
	private Logger logger;
	private short stateId;
	private byte stateFlag;
	
	public ServiceState() {
		this.logger = Logger.getInstance();
		this.stateId = 0;
		this.stateFlag = 0;
	}
	
	public ServiceState(short stateId, byte stateFlag) {
		this.logger = Logger.getInstance();
		this.stateId = stateId;
		this.stateFlag = stateFlag;
	}
	
	public final short getStateId() {
		return this.stateId;
	}
	
	public final byte getStateFlag() {
		return this.stateFlag;
	}
	
	public final void setStateFlag(byte stateFlag) {
		this.stateFlag = stateFlag;
	}
	
	public final Status writeTo(OutputStream outputStream) {
		final DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
		
		Status status = Status.SUCCESS;
		try {
			dataOutputStream.writeShort(this.stateId);
			dataOutputStream.writeByte(this.stateFlag);
		} catch (IOException exception) {
			this.logger.debug("error serializing Z7ServiceState", exception);
			status = Status.SERIALIZE_ERROR;
		}
		
		return status;
	}
	
	
	public final Status readFrom(InputStream inputStream) {
		final DataInputStream dataInputStream = new DataInputStream(inputStream);
		
		Status status = Status.SUCCESS;
		try {
			// If the stream ends after the id, stateId is already overwritten while stateFlag
			// keeps its old value, and DESERIALIZE_ERROR is returned.
			this.stateId = dataInputStream.readShort();
			this.stateFlag = dataInputStream.readByte();
		} catch (IOException exception) {
			this.logger.debug("error deserializing Z7ServiceState", exception);
			status = Status.DESERIALIZE_ERROR;
		}
		
		return status;
	}

}
