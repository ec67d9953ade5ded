/*
 * Metadata entry for an embedded picture, holding its picture type, MIME type, description, width,
 * height, colour depth, colour count and raw bytes. Instances come from the constructor, from a
 * length-prefixed binary block through fromParcel, or from an Android Parcel. The Parcel
 * constructor and writeToParcel use the same field order. populateMediaMetadata offers the bytes
 * as artwork tagged with the picture type.
 */
package media.frame;

import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.MimeTypes;

import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import java.nio.charset.StandardCharsets;

public final class PictureFrame implements Metadata.Entry {
   /**
    * Parcelable creator; it rebuilds frames through the Parcel constructor.
    */
   public static final Parcelable.Creator<PictureFrame> CREATOR = new Parcelable.Creator<PictureFrame>() {
      public PictureFrame createFromParcel(Parcel in) { return new PictureFrame(in); }
      public PictureFrame[] newArray(int size) { return new PictureFrame[size]; }
   };
   public final int colorCount;
   public final int colorDepth;
   public final String description;
   public final int height;
   public final String mimeType;
   public final byte[] pictureData;
   public final int pictureType;
   public final int width;

   public PictureFrame(int pictureType, String mimeType, String description, int width, int height, int colorDepth, int colorCount, byte[] pictureData) {
      this.pictureType = pictureType;
      this.mimeType = mimeType;
      this.description = description;
      this.width = width;
      this.height = height;
      this.colorDepth = colorDepth;
      this.colorCount = colorCount;
      this.pictureData = pictureData;
   }

   /**
    * Reads fields in exactly the order writeToParcel writes them; changing one side without the
    * other shifts every later field.
    */
   public PictureFrame(Parcel parcel) {
      this.pictureType = parcel.readInt();
      String mimeType = parcel.readString();
      int sdkLevel = Util.SDK_INT;
      this.mimeType = mimeType;
      this.description = parcel.readString();
      this.width = parcel.readInt();
      this.height = parcel.readInt();
      this.colorDepth = parcel.readInt();
      this.colorCount = parcel.readInt();
      this.pictureData = parcel.createByteArray();
   }

   /**
    * Reads big-endian ints from the current position in this order: the type, then a
    * length-prefixed US-ASCII MIME type that gets normalized, then a length-prefixed UTF-8
    * description. Width, height, depth and count follow, then a byte count and that many bytes. A
    * negative byte count throws NegativeArraySizeException.
    */
   public static PictureFrame fromParcel(ParsableByteArray reader) {
      int pictureType = reader.readInt();
      String mimeType = MimeTypes.normalizeMimeType(reader.readString(reader.readInt(), StandardCharsets.US_ASCII));
      String description = reader.readString(reader.readInt(), StandardCharsets.UTF_8);
      int width = reader.readInt();
      int height = reader.readInt();
      int colorDepth = reader.readInt();
      int colorCount = reader.readInt();
      int length = reader.readInt();
      byte[] data = new byte[length];
      reader.readBytes(data, 0, length);
      return new PictureFrame(pictureType, mimeType, description, width, height, colorDepth, colorCount, data);
   }

   @Override
   public final int describeContents() {
      return 0;
   }

   /**
    * Only an object of exactly this class can be equal. Picture bytes compare by content, and
    * mimeType and description must be non-null or the comparison throws NullPointerException.
    */
   @Override
   public final boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(other == null || PictureFrame.class != other.getClass()) {
         return false;
      } else {
         PictureFrame frame = (PictureFrame)other;
         return this.pictureType == frame.pictureType && this.mimeType.equals(frame.mimeType) && this.description.equals(frame.description) && this.width == frame.width && this.height == frame.height && this.colorDepth == frame.colorDepth && this.colorCount == frame.colorCount && Arrays.equals(this.pictureData, frame.pictureData);
      }
   }

   @Override
   public final int hashCode() {
      // Mixes the same fields as equals with multiplier 31, so equal frames always hash equally.
      int hash = this.pictureType;
      int mimeHash = ((hash + '\u020f') * 31 + this.mimeType.hashCode()) * 31;
      hash = (mimeHash + this.description.hashCode()) * 31;
      return Arrays.hashCode(this.pictureData) + ((((hash + this.width) * 31 + this.height) * 31 + this.colorDepth) * 31 + this.colorCount) * 31;
   }

   @Override
   public final String toString() {
      // Dimensions and picture bytes are left out.
      StringBuilder builder = new StringBuilder("Picture: mimeType=");
      builder.append(this.mimeType);
      builder.append(", description=");
      builder.append(this.description);
      return builder.toString();
   }

   @Override
   public final void populateMediaMetadata(MediaMetadata.Builder builder) {
      // Whether the artwork is taken is decided by the builder's maybeSetArtworkData, given the
      // picture type.
      builder.maybeSetArtworkData(this.pictureData, this.pictureType);
   }

   @Override
   public final void writeToParcel(Parcel parcel, int flags) {
      parcel.writeInt(this.pictureType);
      parcel.writeString(this.mimeType);
      parcel.writeString(this.description);
      parcel.writeInt(this.width);
      parcel.writeInt(this.height);
      parcel.writeInt(this.colorDepth);
      parcel.writeInt(this.colorCount);
      parcel.writeByteArray(this.pictureData);
   }
}
