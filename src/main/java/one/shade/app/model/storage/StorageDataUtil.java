/*
 * Converts the house and provision model to and from a single storable string. To save, each
 * model's v1 data object is Java-serialized to Base64, both go into a SaveFile, and that SaveFile
 * is serialized, gzipped and Base64-encoded again. Loading reverses these steps: it un-gzips,
 * deserializes the SaveFile, checks its version, deserializes both data objects and rebuilds the
 * models. I/O errors and unexpected object types on the load path give null.
 */
package one.shade.app.model.storage;

import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import one.shade.app.control.ProvisionModel;
import one.shade.app.model.core.House;
import one.shade.app.model.storage.v1.DataFactoryHouse;
import one.shade.app.model.storage.v1.DataFactoryProvision;
import one.shade.app.model.storage.v1.HouseData;
import one.shade.app.model.storage.v1.ProvisionData;

public class StorageDataUtil {
    private static final String TAG = "Storage";

    /**
     * Written into every new SaveFile; parseSaveFile accepts only the value 1.
     */
    public static final int saveFileVersion = 1;
    public static final String extraString = "";

    /**
     * Returns null if gzip compression fails, and StorageUtil.saveData then writes nothing.
     */
    public static String createSaveData(House house, ProvisionModel provisionModel) {
        SaveFile saveFile = createSaveFile(house, provisionModel);
        return compressString(serializeObject(saveFile));
    }

    /**
     * Returns null for null input, unreadable data, an unknown version or a missing part.
     * StorageUtil treats null as a reason to install defaults.
     */
    public static ParsedSaveFile loadSaveFile(String inputString) {
        if (inputString == null) return null;
        SaveFile saveFile = readSaveFile(inputString);
        if (saveFile == null) return null;
        return parseSaveFile(saveFile);
    }

    private static ParsedSaveFile parseSaveFile(SaveFile saveFile) {
        ParsedSaveFile parsedSaveFile = null;
        if (saveFile.version == 1) {
            parsedSaveFile = parseSaveFileCurrent(saveFile);
        } else {
            Log.d(TAG, "Unknown save file version: " + saveFile.version);
        }
        return parsedSaveFile;
    }

    /**
     * Both data objects must deserialize and both factories must return a result, or the whole
     * load is null. A save with only one readable part is therefore dropped entirely.
     */
    private static ParsedSaveFile parseSaveFileCurrent(SaveFile saveFile) {
        HouseData houseData = readHouseData(saveFile.houseString);
        ProvisionData provisionData = readProvisionData(saveFile.provisionModelString);
        if (houseData == null || provisionData == null) return null;
        House house = DataFactoryHouse.retrieveHouse(houseData);
        ProvisionModel provisionModel = DataFactoryProvision.retrieveProvisionModel(provisionData);
        if (house == null || provisionModel == null) return null;
        return new ParsedSaveFile(house, provisionModel);
    }

    private static ProvisionData readProvisionData(String provisionModelString) {
        if (provisionModelString == null) return null;
        Object obj = deserializeObject(provisionModelString);
        if (obj instanceof ProvisionData) {
            return (ProvisionData) obj;
        } else {
            return null;
        }
    }

    private static HouseData readHouseData(String houseString) {
        if (houseString == null) return null;
        Object obj = deserializeObject(houseString);
        if (obj instanceof HouseData) {
            return (HouseData) obj;
        } else {
            return null;
        }
    }

    /**
     * Un-gzips first because createSaveData compresses last.
     */
    private static SaveFile readSaveFile(String inputString) {
        String customDecompressed = decompressString(inputString);
        if (customDecompressed == null) return null;
        Object obj = deserializeObject(customDecompressed);
        if (obj instanceof SaveFile) {
            return (SaveFile) obj;
        } else {
            return null;
        }
    }

    private static SaveFile createSaveFile(House house, ProvisionModel provisionModel) {
        String houseString = generateHouseString(house);
        String provisionModelString = generateProvisionModel(provisionModel);
        return new SaveFile(saveFileVersion, houseString, provisionModelString, extraString);
    }

    private static String generateHouseString(House house) {
        return serializeObject(DataFactoryHouse.createHouseData(house));
    }

    private static String generateProvisionModel(ProvisionModel provisionModel) {
        return serializeObject(DataFactoryProvision.createProvisionData(provisionModel));
    }

    /**
     * getBytes uses the platform default charset, and decompressString decodes with the same
     * default, so both ends depend on it matching.
     */
    private static String compressString(String inputString) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(outputStream)) {
            gzip.write(inputString.getBytes());
        } catch (IOException e) {
            return null;
        }

        // Read only after try-with-resources has closed the gzip stream, which writes the
        // remaining data and trailer into outputStream.
        return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
    }

    private static String decompressString(String inputString) {
        StringBuilder outputStringBuffer = new StringBuilder();
        ByteArrayInputStream inputStream = new ByteArrayInputStream(Base64.decode(inputString, Base64.DEFAULT));
        try (GZIPInputStream gzip = new GZIPInputStream(inputStream)) {
            byte[] buffer = new byte[1024];
            int read = 0;
            // read starts at 0 only so the loop runs; gzip.read returns -1 at end of stream, which
            // ends it.
            while (read >= 0) {
                read = gzip.read(buffer);
                if (read >= 0) {
                    outputStringBuffer.append(new String(buffer, 0, read));
                }
            }
        } catch (IOException e) {
            return null;
        }

        return outputStringBuffer.toString();
    }

    /**
     * Uses Java serialization and then Base64 DEFAULT encoding. Any IOException, including
     * NotSerializableException for a field that cannot be serialized, is printed and yields null.
     */
    @Nullable
    private static String serializeObject(Object object) {
        String serialized = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(object);
            objectOutputStream.close();

            serialized = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return serialized;
    }

    /**
     * Returns null on I/O or class-lookup errors. Callers test the result with instanceof, which
     * is false for null.
     */
    @Nullable
    private static Object deserializeObject(String string) {
        Object obj = null;
        try {
            byte[] byteData = Base64.decode(string, Base64.DEFAULT);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteData);
            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
            obj = objectInputStream.readObject();
            objectInputStream.close();

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
