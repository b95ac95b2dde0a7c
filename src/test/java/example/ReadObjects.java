package example;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;

import org.springframework.remoting.httpinvoker.FilteringObjectInputStream;

/**
 * Reads one serialized object from each file named on the command line through a
 * {@link FilteringObjectInputStream} with the default strategy, which reads the
 * {@code httpinvoker.deserialization.*} settings as a server would.
 */
public class ReadObjects {

	public static void main(String[] args) {
		for (String file : args) {
			try (InputStream in = new FileInputStream(file);
					ObjectInputStream ois = new FilteringObjectInputStream(in, ReadObjects.class.getClassLoader(), true)) {
				Object object = ois.readObject();
				System.out.println(file + ": " + (object != null ? object.getClass().getName() : null) + " " + object);
			}
			catch (Exception ex) {
				System.out.println(file + ": " + ex);
			}
		}
	}
}
