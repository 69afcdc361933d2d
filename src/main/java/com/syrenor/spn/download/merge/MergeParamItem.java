/*
 * Holds the video and audio input paths, the output path and a success flag for one merge, so it
 * can be passed through a Parcel or by Java serialisation. The Parcel constructor reads fields
 * back in the exact order that writeToParcel writes them.
 */
package com.syrenor.spn.download.merge;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class MergeParamItem implements Parcelable, Serializable {

    public String videoPath;  //视频文件
    public String audioPath;
    public String outPath;
    public boolean result;
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is audio, video, output, then result, and it must match the read order
        // in the Parcel constructor, or the paths swap.
        dest.writeString(audioPath);
        dest.writeString(videoPath);
        dest.writeString(outPath);
        // The boolean is written as 1 or 0, and the read side treats only 1 as true.
        dest.writeInt(result? 1:0);
    }

    public MergeParamItem() {
    }

    protected MergeParamItem(Parcel in) {
        this.audioPath = in.readString();
        this.videoPath = in.readString();
        this.outPath = in.readString();
        this.result = in.readInt() == 1;
    }


    @Override
    public String toString() {
        // Field names are shortened to a, v, o and r for audio, video, output and result.
        return "MPI{" +
                "a='" + audioPath + '\'' +
                ", v='" + videoPath + '\'' +
                ", o='" + outPath + '\'' +
                ", r=" + result +
                '}';
    }

    public static final Creator<MergeParamItem> CREATOR = new Creator<MergeParamItem>() {
        @Override
        public MergeParamItem createFromParcel(Parcel in) {
            return new MergeParamItem(in);
        }

        @Override
        public MergeParamItem[] newArray(int size) {
            return new MergeParamItem[size];
        }
    };

}
