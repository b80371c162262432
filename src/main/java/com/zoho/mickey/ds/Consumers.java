package com.zoho.mickey.ds;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * provides some generic {@link RecordConsumer} to use
 */
public final class Consumers {
  /**
   * provides validation consumer to validate each record is belongs to same structure.
   * 
   * @return the new consumer
   */
  public static RecordConsumer validateStructure() {
    class StreamStructureValidator implements RecordConsumer {
      private Record firstRecord;

      @Override
      public void accept(Record record) {
        // The first record is stored and never replaced, so every later record is checked against
        // the first. The validator holds state, so each stream needs its own instance.
        if (firstRecord == null) {
          firstRecord = record;
        } else {
          try {
            Helper.validateStructure(firstRecord, record);
          } catch (IllegalArgumentException e) {
            // Logs, then rethrows the same exception, so the caller still sees the mismatch.
            Logger.getLogger(Transformers.class.getName()).log(Level.SEVERE, "Records present in meta doesnt match with the previous record present in the stream");
            throw e;
          }
        }
      }
    }
    return new StreamStructureValidator();
  }

  private Consumers() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }
}
