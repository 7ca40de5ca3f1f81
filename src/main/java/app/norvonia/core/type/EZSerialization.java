package app.norvonia.core.type;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class EZSerialization
{
	/********************************************************************************
	 * Public Static Operations
	 ********************************************************************************/
	// Gives null when the object graph cannot be serialized.
	public static byte[] serialize(Serializable obj)
	{
		ByteArrayOutputStream 	bos 	= new ByteArrayOutputStream();
		try {
			ObjectOutputStream 	out 	= new ObjectOutputStream(bos);
			out.writeObject(obj);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return bos.toByteArray();
	}
	
	// Gives null when the bytes do not hold a serialized object of a known class.
	public static Serializable deserialize(byte[] bytes)
	{
		try {
			ObjectInputStream 	in 		= new ObjectInputStream(new ByteArrayInputStream(bytes));
			Object 				obj 	= in.readObject();
			in.close();
			return (Serializable) obj;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
}
