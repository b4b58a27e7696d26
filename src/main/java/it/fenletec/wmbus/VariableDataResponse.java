package it.fenletec.wmbus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.openmuc.jmbus.EncryptionMode;
import org.openmuc.jmbus.VariableDataStructure;

import it.fenletec.wmbus.callback.DecryptionLogCallback;

/**
 * The application layer of a frame (EN 13757-3), decoded by jMBus on decode(). A frame that is
 * encrypted and fails to decode although a key was given is reported to the DecryptionLogCallback.
 */
public class VariableDataResponse {

    private final VariableDataStructure structure;
    private final boolean keyGiven;
    private final DecryptionLogCallback decryptionLogCallback;
    private List<DataRecord> dataRecords = Collections.emptyList();

    VariableDataResponse(VariableDataStructure structure, boolean keyGiven, DecryptionLogCallback decryptionLogCallback) {
        this.structure = structure;
        this.keyGiven = keyGiven;
        this.decryptionLogCallback = decryptionLogCallback;
    }

    public void decode() throws DecodingException {
        try {
            structure.decode();
        } catch (org.openmuc.jmbus.DecodingException | RuntimeException e) {
            EncryptionMode mode = structure.getEncryptionMode();
            if (keyGiven && mode != null && mode != EncryptionMode.NONE && decryptionLogCallback != null) {
                decryptionLogCallback.onDecryptionError(e.getMessage());
            }
            throw new DecodingException(e.getMessage(), e);
        }
        List<DataRecord> records = new ArrayList<>();
        for (org.openmuc.jmbus.DataRecord record : structure.getDataRecords()) {
            records.add(new DataRecord(record));
        }
        dataRecords = records;
    }

    public List<DataRecord> getDataRecords() {
        return dataRecords;
    }

    /** The status byte of the short/long header (EN 13757-7 STS). */
    public int getStatus() {
        return structure.getStatus();
    }

    @Override
    public String toString() {
        return structure.toString();
    }
}
