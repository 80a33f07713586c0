package com.velnodex.hls;

import com.velnodex.util.Constant;
import com.velnodex.util.ConversionUtils;
import com.velnodex.util.YoLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Metadata shared from the HLS stream.
 */
public class TimedMetadata implements Comparable<TimedMetadata>
{
   /**
    * Static builder method to create a TimedMetadata instance using an
    * {@link com.velnodex.hls.TimedMetadata.TypeWithinSegment}, a segment number,
    * a duration (seconds) and a start time (seconds) sourced from the equivalent
    * id3 tags.
    *
    * @param ymid  the YMID (ymid) id3 tag.
    * @param yseq  the segment sequence number (yseq) id3 tag.
    * @param ytyp  the segment type (ytyp)  id3 tag.
    * @param ydur  the duration (ydur)  id3 tag.
    * @param startSecs  the absolute start time.
    *
    * @return an initialised, advert timed metadata instance or <code>null</code>
    *    if any of the parameters are <code>null</code>.
    */
   public static TimedMetadata createFromId3Tags(String ymid,
   													 							 String yseq,
   													 	 							 String ytyp,
   													 	 							 String ydur,
   													 	 							 float startSecs)
   {
      TimedMetadata result;

      if(ymid == null)
       {
         YoLog.e("YoUtil", "TimedMetadata.createFromId3Tags - ymid is null");
         result = null;
      }
      else if(yseq == null)
       {
         YoLog.e("YoUtil", "TimedMetadata.createFromId3Tags - yseq is null");
         result = null;
      }
      else if(ytyp == null)
       {
         YoLog.e("YoUtil", "TimedMetadata.createFromId3Tags - ytyp is null");
         result = null;
      }
      else if(ydur == null)
       {
         YoLog.e("YoUtil", "TimedMetadata.createFromId3Tags - ydur is null");
         result = null;
      }
      else
      {
         TypeWithinSegment type;
         int               count;
         Float             floatVal;
         int               number;
         float             posSecs;
         float             startTime;
         String[]          tokens;

         ytyp = decodeString(ytyp);
         type = TypeWithinSegment.getForKey(ytyp);
         if(type == null)
         {
            YoLog.e("YoUtil", "TimedMetadata.createFromId3Tags - Failed to interpret ytyp");
            result = null;
         }
         else
         {
            tokens = decodeString(yseq).split(":");
            if(tokens.length != 2)
            {
               YoLog.e("YoUtil", "TimedMetadata.createFromId3Tags - Failed to interpret yseq");
               result = null;
            }
            else
            {
               number = getIntegerFromString(tokens[0], Integer.MAX_VALUE);
               count = getIntegerFromString(tokens[1], Integer.MAX_VALUE);

               floatVal = ConversionUtils.toFloat(decodeString(ydur));
               posSecs = (floatVal == null ? Float.MAX_VALUE : floatVal);
               startTime = (posSecs == Float.MAX_VALUE ? posSecs : (startSecs + posSecs));
               result = new TimedMetadata(ymid, number, count, type, posSecs, startTime);
            }
         }
      }

      return (result);
   }

   public static TimedMetadata createFromId3Tags(String ymid, String yseq, String ytyp, String ydur)
   {
      return (createFromId3Tags(ymid, yseq, ytyp, ydur, 0F));
   }

   /**
    * Static builder method to create a TimedMetadata instance using a programme
    * id and a start time sourced from the equivalent ID3 tag.
    *
    * @param yprg  the YPRG id3 tag.
    * @param startSecs  the absolute start time.
    *
    * @return an initialised, programme timed metadata instance or <code>null</code>
    *    if the yprg parameter is <code>null</code>.
    */
   public static TimedMetadata createFromId3Tags(String yprg, float startSecs)
   {
      TimedMetadata result;

      if(yprg == null)
       {
         YoLog.e("YoUtil", "TimedMetadata.createFromId3Tags - yprg is null");
         result = null;
      }
      else result = new TimedMetadata(yprg, startSecs);

      return (result);
   }

   /**
    * Builder method to create an updated copy of an existing instance.
    * The instance will differ in its timestamp.
    *
    * @param other  the instance to update.
    *
    * @return a holder with all fields overridden by the specified update that
    *    differ in their update timestamp.
    */
   public static TimedMetadata createWithUpdatedTimestamp(TimedMetadata other)
   {
      return (new TimedMetadata(other));
   }

    /**
     * The ID3 Tags may have a specific start octet value #03 set. This needs to be cleaned.
     *
     * @param octetText  the ID3 octet value.
     *
     * @return String text value.
     */
    private static String decodeString(String octetText)
    {
        if(octetText != null && octetText.length() > 0 && octetText.charAt(0) == '\u0003')
        {
            octetText = octetText.substring(1);
        }

        return(octetText);
    }

   /**
    * Convenience method to parse an integer from a string specifying a
    * default alternative in case of parsing errors.
    *
    * @param value  the integer representation as a string.
    * @param unparsableValue  the alternative value.
    *
    * @return the string representing an integer or the alternative value.
    */
   private static Integer getIntegerFromString(String value, Integer unparsableValue)
   {
      Integer result;

      try
      {
         result = Integer.valueOf(value);
      }
      catch(Throwable e)
      {
          result = unparsableValue;
      }

      return (result);
   }

   /*
    * Type within VAST response.
    */
   public enum TypeWithinSegment
   {
      /**
       * The element is the end of the associated event.
       */
      END("E", 2),
      /**
       * The element is the middle of the associated event.
       */
      MID("M", 1),
      /**
       * The element is the start of the associated event.
       */
      START("S", 0);

      /**
       * Reverse lookup map of key to instance.
       */
      private static Map<String, TypeWithinSegment> KEY_MAP;

      static
      {
         KEY_MAP = new HashMap<>();
         for(TypeWithinSegment position : TypeWithinSegment.values()) KEY_MAP.put(position.mKey, position);
      }

      /**
       * Key used to find instances by name.
       */
      private final String mKey;

      /**
       * The natural ordering of the instances.
       */
      private final int mOrder;

      /**
       * Convenience method to find an instance by its key.
       *
       * @param key  the key to find.
       *
       * @return the instance or <code>null</code> if the key is not known.
       */
      public static TypeWithinSegment getForKey(String key)
      {
         return(TypeWithinSegment.KEY_MAP.get(key));
      }

      /**
       * Generated instance initialiser.
       *
       * @param key  associates the instance to a key.
       */
      private TypeWithinSegment(String key, int order)
      {
         mKey = key;
         mOrder = order;
      }

      /**
       * Determines if two metadata, associated with the same ad, are in sequence.
       *
       * @param other  the earlier metadata.
       *
       * @return <code>true</code> if the specified metadata is known and this instance
       *    is in sequence, <code>false</code> if the metadata are not in sequence.
       */
      public boolean isInSequence(TypeWithinSegment other)
      {
         boolean result;

         if(other == null) result = true;
         else
         {
            int order = mOrder - other.mOrder;

            result = (order > 0 || (this == MID && order == 0));
         }

         return(result);
      }
   }

   /**
    * Programme Id of the content (not ads).
    */
   private final String mProgrammeId;
   /**
    * Position of the event in the break.
    */
   private final int mSegmentNumber;
   /**
    * Flag indicating if the event pertains to an ad.
    */
   private final boolean mIsAdvert;
   /**
    * Duration of the ad.
    */
   private final double mPositionSecs;
   /**
    * Position of the event within the ad.
    */
   private final TypeWithinSegment mTypeWithinSegment;
   /**
    * Number of ads in the ad break if an ad, else <code>0</code>.
    */
   private final int mSegmentCount;
   /**
    * Id of the ad (not content).
    */
   private final String mMediaId;
   /**
    * Start time of the event.
    */
   private final double mStartSecs;
   /**
    * Date/time the instance was created.
    */
   private final long mTimestamp;

   public TimedMetadata(String programmeId, float startSecs)
   {
      mIsAdvert          = false;
      mMediaId           = null;
      mPositionSecs      = 0;
      mProgrammeId       = decodeString(programmeId);
      mSegmentCount      = 0;
      mSegmentNumber     = 0;
      mStartSecs         = startSecs;
      mTimestamp         = System.currentTimeMillis();
      mTypeWithinSegment = null;

      YoLog.d(Constant.DEBUG_ID3TAG, "YoUtil", toString());
   }

   public TimedMetadata(String mediaId, int segmentNumber, int segmentCount, TypeWithinSegment type, float posSecs, float startSecs)
   {
      mIsAdvert          = true;
      mMediaId           = decodeString(mediaId);
      mPositionSecs      = posSecs;
      mProgrammeId       = null;
      mSegmentCount      = segmentCount;
      mSegmentNumber     = segmentNumber;
      mStartSecs         = startSecs;
      mTimestamp         = System.currentTimeMillis();
      mTypeWithinSegment = type;

      YoLog.d(Constant.DEBUG_ID3TAG, "YoUtil", toString());
   }

   private TimedMetadata(TimedMetadata other)
   {
      mIsAdvert          = other.mIsAdvert;
      mMediaId           = other.mMediaId;
      mPositionSecs      = other.mPositionSecs;
      mProgrammeId       = other.mProgrammeId;
      mSegmentCount      = other.mSegmentCount;
      mSegmentNumber     = other.mSegmentNumber;
      mStartSecs         = other.mStartSecs;
      mTimestamp         = System.currentTimeMillis();
      mTypeWithinSegment = other.mTypeWithinSegment;

      YoLog.d(Constant.DEBUG_ID3TAG, "YoUtil", toString());
   }

   /**
    * Compares the start times of both instances.
    *
    * @param another  the other timed metadata.
    *
    * @return a negative integer, zero, or a positive integer as this
    *    object is less than, equal to, or greater than this object.
    */
   @Override
   public int compareTo(TimedMetadata another)
   {
      return(Double.compare(mStartSecs, another.mStartSecs));
   }

   /*
    * (non-Javadoc)
    * @see java.lang.Object#equals(java.lang.Object)
    */
   @Override
   public boolean equals(Object obj)
   {
      boolean     result;
      TimedMetadata other;

      if(obj == null) result = false;
      else if(this == obj) result = true;
      else if(getClass() != obj.getClass()) result = false;
      else
      {
         other = (TimedMetadata)obj;
         if(mIsAdvert != other.mIsAdvert) result = false;
         else
         {
            if(mMediaId == null ? other.mMediaId != null : !mMediaId.equals(other.mMediaId)) result = false;
            else
            {
               if(Double.doubleToLongBits(mPositionSecs) != Double.doubleToLongBits(other.mPositionSecs)) result = false;
               else
               {
                  if(mProgrammeId == null ? other.mProgrammeId != null : !mProgrammeId.equals(other.mProgrammeId)) result = false;
                  else
                  {
                     if(mSegmentCount != other.mSegmentCount) result = false;
                     else
                     {
                        if(mSegmentNumber != other.mSegmentNumber) result = false;
                        else
                        {
                           if(Double.doubleToLongBits(mStartSecs) != Double.doubleToLongBits(other.mStartSecs)) result = false;
                           else
                           {
                              if(mTypeWithinSegment != other.mTypeWithinSegment) result = false;
                              else result = true;
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      return(result);
   }

   /**
    * Accessor method for the advert Id.
    *
    * @return the media Id of the advert or <code>null</code> if the instance is not an advert item.
    */
   public String getMediaId()
   {
      return(mMediaId);
   }

   /**
    * Accessor method for the position in the ad of the data.
    *
    * @return a value greater than or equal to 0 if the instance is an advert, else <code>0</code>.
    */
   public double getPositionSecs()
   {
      return(mPositionSecs);
   }

   /**
    * Accessor method for the programme id of the media.
    *
    * @return the main content programme Id.
    */
   public String getProgrammeId()
   {
      return(mProgrammeId);
   }

   /**
    * Accessor method for the number of clips in the ad.
    *
    * @return a value greater than or equal to 1 if the instance is an advert, else <code>0</code>.
    */
   public int getSegmentCount()
   {
      return(mSegmentCount);
   }

   /**
    * Accessor method for the apparent number of the ad clip within the ad.
    *
    * @return a value greater than or equal to 1 if the instance is an advert, else <code>0</code>.
    */
   public int getSegmentNumber()
   {
      return(mSegmentNumber);
   }

   /**
    * Accessor method for the date/time with millisecond resolution on which the instance is created.
    *
    * @return the timestamp for the construction time of the instance.
    */
   public long getTimestamp()
   {
      return(mTimestamp);
   }

   /**
    * Accessor method for the absolute start time of the event.
    *
    * @return the absolute start time of the event in seconds.
    */
   public double getStartSecs()
   {
      return(mStartSecs);
   }

   /**
    * Accessor method for the type of the metadata within its segment.
    *
    * @return the segment type.
    */
   public TypeWithinSegment getTypeWithinSegment()
   {
      return(mTypeWithinSegment);
   }

   /*
    * (non-Javadoc)
    * @see java.lang.Object#hashCode()
    */
   @Override
   public int hashCode()
   {
      final int prime = 31;
      int       result;
      long      temp;

      result = 1;
      result = prime * result + (mIsAdvert ? 1231 : 1237);
      result = prime * result + ((mMediaId == null) ? 0 : mMediaId.hashCode());
      temp   = Double.doubleToLongBits(mPositionSecs);
      result = prime * result + (int)(temp ^ (temp >>> 32));
      result = prime * result + ((mProgrammeId == null) ? 0 : mProgrammeId.hashCode());
      result = prime * result + mSegmentCount;
      result = prime * result + mSegmentNumber;
      temp   = Double.doubleToLongBits(mStartSecs);
      result = prime * result + (int)(temp ^ (temp >>> 32));
      result = prime * result + ((mTypeWithinSegment == null) ? 0 : mTypeWithinSegment.hashCode());

      return(result);
   }

   /**
    * Accessor method for the advert flag.
    *
    * @return <code>true</code> if a nested ad, <code>false</code> otherwise.
    */
   public boolean isAdvert()
   {
      return(mIsAdvert);
   }

   /**
    * Method to determine if the other record is semantically identical to this.
    *
    * @param previous  another instance which may be considered a duplicate.
    *
    * @return <code>true</code> if the instances are semantically identical.
    */
   public boolean isDuplicate(TimedMetadata previous)
   {
      return(previous != null &&
             this.mMediaId.equals(previous.mMediaId) &&
             this.mSegmentNumber == previous.mSegmentNumber &&
             this.mTypeWithinSegment == previous.mTypeWithinSegment &&
             this.mTypeWithinSegment != TypeWithinSegment.MID);
   }

    /**
    * Determines if the metadata are first in an advertising sequence.
    *
    * @return <code>true</code> if first, <code>false</code> otherwise.
    */
    public boolean isFirstInSequence()
    {
        return(this.mTypeWithinSegment == TypeWithinSegment.START && this.mSegmentNumber == 1);
    }

   /**
    * Determines if two metadata instances are in sequence.
    *
    * @param previous  the earlier metadata if any.
    *
    * @return <code>true</code> if the specified metadata is <code>null</code> (at
    *    the start of a sequence); this instance is part of a new sequence; of the
    *    same sequence: abd, is in sequence, <code>false</code> if the metadata
    *    are not in sequence.
    */
   public boolean isInSequence(TimedMetadata previous)
   {
      boolean result;

      if(previous == null) result = true;
      else
      {
         if(!mMediaId.equals(previous.mMediaId)) result = isFirstInSequence();
         else
         {
            int delta;

            delta = this.mSegmentNumber - previous.mSegmentNumber;
            if(delta == 0) result = this.mTypeWithinSegment.isInSequence(previous.mTypeWithinSegment);
            else result = (delta > 0);
         }
      }

      return(result);
   }

    /**
     * Determines if the metadata are last in an advertising sequence.
     *
     * @return <code>true</code> if last, <code>false</code> otherwise.
     */
    public boolean isLastInSequence()
    {
        return(this.mTypeWithinSegment == TypeWithinSegment.END && this.mSegmentNumber == this.mSegmentCount);
    }


   /*
    * (non-Javadoc)
    * @see java.lang.Object#toString()
    */
   /**
    * {@inheritDoc}
    */
   public String toString()
   {
      return(isAdvert() ? ("AdvertMetadata [ @" + String.format("%.1f", mStartSecs) + " / " +
                           mMediaId + " / " +
                           mSegmentNumber + ":" + mSegmentCount + " / " +
                           mTypeWithinSegment + ":" + String.format("%.1f", mPositionSecs) + " ]") :
                          ("ProgrammeMetadata [ @" + String.format("%.1f", mStartSecs) + " / " +
                           mProgrammeId + " ]"));
   }
}
