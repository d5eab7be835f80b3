package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/** The More Games catalog: u8 count, then per product its code, name and a line of text (UTF). */
final class StoreCatalog
{
	static Hashtable names = new Hashtable();
	static Hashtable texts = new Hashtable();

	final void load(byte[] data)
	{
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			for (int count = in.readUnsignedByte(); count > 0; --count) {
				String code = in.readUTF();
				names.put(code, in.readUTF());
				texts.put(code, in.readUTF());
			}
		} catch (IOException e) {
		}
	}
}
