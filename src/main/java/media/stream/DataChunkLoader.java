/*
 * Loads a whole chunk into memory. load opens the data source and reads into a buffer that grows
 * as needed. If the load was not cancelled, it then copies exactly the bytes read into data.
 * cancel sets a volatile flag that the loop checks before each read, and the data source is closed
 * on every path.
 */
package media.stream;

import androidx.media3.common.Format;

import androidx.media3.datasource.DataSourceUtil;

import androidx.media3.exoplayer.source.chunk.Chunk;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;
import java.util.Arrays;

public final class DataChunkLoader extends Chunk {
   /**
    * load reads its length at once, so it must be set before load runs.
    */
   public byte[] buffer;
   public volatile boolean cancelled;
   public byte[] data;

   @Override
   public final void load() throws IOException {
      try {
         this.dataSource.open(this.dataSpec);
         int limit = 0;
         int offset = 0;

         // Read in 16 KiB steps, growing the buffer as needed, until the end or cancellation.
         while (limit != -1 && !this.cancelled) {
            // Example: an empty buffer grows to 16384 bytes before the first read. After 10000
            // bytes have been read, 10000 + 16384 exceeds 16384, so the buffer grows to 32768.
            if (this.buffer.length < offset + 16384) {
               this.buffer = Arrays.copyOf(this.buffer, this.buffer.length + 16384);
            }

            limit = this.dataSource.read(this.buffer, offset, 16384);
            if (limit != -1) {
               offset += limit;
            }
         }

         // A cancelled load leaves data as it was, so callers must check the flag before trusting
         // it.
         if (!this.cancelled) {
            this.data = Arrays.copyOf(this.buffer, offset);
         }
      } finally {
         DataSourceUtil.closeQuietly(this.dataSource);
      }
   }

   @Override
   public final void cancelLoad() {
      this.cancelled = true;
   }

   public DataChunkLoader(
      DataSource dataSource, DataSpec dataSpec, int type, Format format, int trackSelectionReason, Object trackSelectionData, long loadStartTimeMs, long durationUs
   ) {
      super(dataSource, dataSpec, type, format, trackSelectionReason, trackSelectionData, loadStartTimeMs, durationUs);
   }
}
