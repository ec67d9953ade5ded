/*
 * Wraps an upstream DataSource so the bytes it reads pass through an AES/CBC cipher set up with
 * the held key and IV. open builds a fresh cipher and wraps the upstream in a DataSourceInputStream. It
 * feeds that reader into a CipherInputStream and then opens the reader. read pulls from that
 * stream, and close drops it and closes upstream. Listeners, URI and headers come straight from
 * upstream, and open reports a length of -1 instead of a byte count.
 */
package media.stream;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceInputStream;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import android.net.Uri;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class DecryptingDataSource implements DataSource {
   public final DataSource upstream;
   public final byte[] secretKey;
   public final byte[] iv;
   /**
    * Set by open and cleared by close; read must only be called between them.
    */
   public CipherInputStream cipherStream;

   @Override
   public final void addTransferListener(TransferListener transferListener) {
      // A null listener ends in a NullPointerException from throw null.
      if (transferListener == null) {
         throw null;
      } else {
         this.upstream.addTransferListener(transferListener);
      }
   }

   @Override
   public final void close() throws IOException {
      // Does nothing unless open set the stream, so a second close does not close upstream again.
      if (this.cipherStream != null) {
         this.cipherStream = null;
         this.upstream.close();
      }
   }

   @Override
   public final Map getResponseHeaders() {
      return this.upstream.getResponseHeaders();
   }

   @Override
   public final Uri getUri() {
      return this.upstream.getUri();
   }

   @Override
   public final long open(DataSpec dataSpec) throws IOException {
      Cipher cipher;
      try {
         // A new cipher is set up on each open, so every open starts again from the IV. Checked
         // setup exceptions are wrapped in RuntimeException.
         cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
      } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
         throw new RuntimeException(e);
      }

      SecretKeySpec key = new SecretKeySpec(this.secretKey, "AES");
      IvParameterSpec params = new IvParameterSpec(this.iv);

      try {
         cipher.init(2, key, params);
      } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
         throw new RuntimeException(e);
      }

      DataSourceInputStream dataBlockReader = new DataSourceInputStream(this.upstream, dataSpec);
      this.cipherStream = new CipherInputStream(dataBlockReader, cipher);
      // cipherStream is assigned before open runs, so if open throws, a later close still closes
      // upstream.
      dataBlockReader.open();
      return -1L;
   }

   @Override
   public final int read(byte[] buffer, int offset, int readLength) {
      try {
         int result = this.cipherStream.read(buffer, offset, readLength);
         // Any negative count from the stream is reported as -1, meaning end of input.
         return result < 0 ? -1 : result;
      } catch (IOException e) {
         // read declares no checked exceptions, so an IOException is rethrown through the helper
         // without wrapping.
         throw rethrowUnchecked(e);
      }
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      // The cast is unchecked and erased, so the original exception object is thrown unchanged.
      // The RuntimeException return type only lets callers write throw.
      throw (T) thrown;
   }

   public DecryptingDataSource(DataSource upstream, byte[] secretKey, byte[] iv) {
      this.upstream = upstream;
      this.secretKey = secretKey;
      this.iv = iv;
   }
}
