/*
 * Holds three string tables and moves them across an Android Parcel: a two-level primary table, a
 * three-level nested table and a two-level secondary table. writeToParcel emits primary, then
 * nested, then secondary, each as an element count followed by per-row lengths and the row
 * contents. The Parcel constructor reads that same sequence back in the same order, so the two
 * methods must change together. The platform uses the CREATOR field to rebuild instances, and
 * clone copies only the three references.
 */
package com.sm3.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class UTBAIntentInfo implements Parcelable, Cloneable {
    public static final IntentInfoCreator CREATOR = new IntentInfoCreator();

    public UTBAIntentInfo() {
    }

    /**
     * A row written with length 0 or as null comes back as null, and a count of 0 leaves the whole
     * field null, so a round trip turns empty arrays into nulls.
     */
    public UTBAIntentInfo(Parcel parcel) {
        this();
        int primaryCount = parcel.readInt();
        if (primaryCount > 0) {
            primaryArrays = new String[primaryCount][];
            for (int row = 0; row < primaryCount; row++) {
                int rowLength = parcel.readInt();
                if (rowLength >= 1) {
                    String[][] rows = primaryArrays;
                    // readStringArray(String[]) fills an existing array and expects it to match
                    // the stored length, which is why the row is first allocated from rowLength;
                    // the "" entries are overwritten by the read.
                    String[] values = new String[rowLength];
                    for (int index = 0; index < rowLength; index++) {
                        values[index] = "";
                    }
                    rows[row] = values;
                    parcel.readStringArray(primaryArrays[row]);
                }
            }
        }
        int nestedCount = parcel.readInt();
        if (nestedCount > 0) {
            nestedArrays = new String[nestedCount][][];
            for (int group = 0; group < nestedCount; group++) {
                int groupLength = parcel.readInt();
                if (groupLength >= 1) {
                    String[][][] groups = nestedArrays;
                    // A group of length 0 is not allocated and stays null.
                    groups[group] = new String[groupLength][];
                    for (int row = 0; row < groupLength; row++) {
                        int rowLength = parcel.readInt();
                        if (rowLength >= 1) {
                            String[][] rows = nestedArrays[group];
                            String[] values = new String[rowLength];
                            for (int index = 0; index < rowLength; index++) {
                                values[index] = "";
                            }
                            rows[row] = values;
                            parcel.readStringArray(nestedArrays[group][row]);
                        }
                    }
                }
            }
        }
        // Read last because writeToParcel writes this table last.
        int secondaryCount = parcel.readInt();
        if (secondaryCount > 0) {
            String[][] secondary = new String[secondaryCount][];
            secondaryArrays = secondary;
            for (int row = 0; row < secondaryCount; row++) {
                int rowLength = parcel.readInt();
                if (rowLength >= 1) {
                    String[][] rows = secondaryArrays;
                    String[] values = new String[rowLength];
                    for (int index = 0; index < rowLength; index++) {
                        values[index] = "";
                    }
                    rows[row] = values;
                    parcel.readStringArray(secondaryArrays[row]);
                }
            }
        }
    }

    private String[][] primaryArrays;
    private String[][] secondaryArrays;
    private String[][][] nestedArrays;

    @Override // java.lang.Object
    public UTBAIntentInfo clone() {
        // Shallow copy: the clone shares the same array objects, so editing a row in one is seen
        // by the other.
        UTBAIntentInfo info = new UTBAIntentInfo();
        info.primaryArrays = primaryArrays;
        info.nestedArrays = nestedArrays;
        info.secondaryArrays = secondaryArrays;
        return info;
    }

    public final String[][] getPrimaryArrays() {
        return this.primaryArrays;
    }

    public final String[][] getSecondaryArrays() {
        return this.secondaryArrays;
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public final String[][][] getNestedArrays() {
        return this.nestedArrays;
    }

    public final void setPrimaryArrays(String[][] primaryArrays) {
        this.primaryArrays = primaryArrays;
    }

    public final void setSecondaryArrays(String[][] secondaryArrays) {
        this.secondaryArrays = secondaryArrays;
    }

    public final void setNestedArrays(String[][][] nestedArrays) {
        this.nestedArrays = nestedArrays;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        String[][] primary = this.primaryArrays;
        // A null table is written as count 0. Example: primaryArrays {{"a","b"}, null} writes 2,
        // then 2 and row 0 (writeStringArray adds its own length), then 0 for row 1; reading it
        // back gives {{"a","b"}, null}.
        int primaryCount = primary != null ? primary.length : 0;
        parcel.writeInt(primaryCount);
        for (int row = 0; row < primaryCount; row++) {
            String[][] rows = this.primaryArrays;
            int rowLength = rows[row] != null ? rows[row].length : 0;
            parcel.writeInt(rowLength);
            if (rowLength > 0) {
                parcel.writeStringArray(this.primaryArrays[row]);
            }
        }
        String[][][] nested = this.nestedArrays;
        int nestedCount = nested != null ? nested.length : 0;
        parcel.writeInt(nestedCount);
        for (int group = 0; group < nestedCount; group++) {
            String[][][] groups = this.nestedArrays;
            // A null group writes 0 and no rows.
            int groupLength = groups[group] != null ? groups[group].length : 0;
            parcel.writeInt(groupLength);
            for (int row = 0; row < groupLength; row++) {
                String[][] rows = this.nestedArrays[group];
                // A null row is written as length 0, which the reader leaves as null.
                if (rows[row] != null) {
                    String[] values = this.nestedArrays[group][row];
                    parcel.writeInt(values.length);
                    // the reader only reads the array of a row that has entries
                    if (values.length > 0) {
                        parcel.writeStringArray(this.nestedArrays[group][row]);
                    }
                } else {
                    parcel.writeInt(0);
                }
            }
        }
        String[][] secondary = this.secondaryArrays;
        int secondaryCount = secondary != null ? secondary.length : 0;
        parcel.writeInt(secondaryCount);
        for (int row = 0; row < secondaryCount; row++) {
            String[][] rows = this.secondaryArrays;
            int rowLength = rows[row] != null ? rows[row].length : 0;
            parcel.writeInt(rowLength);
            if (rowLength > 0) {
                parcel.writeStringArray(this.secondaryArrays[row]);
            }
        }
    }

    /**
     * Its constructor is private, so the static CREATOR is the only instance.
     */
    public static final class IntentInfoCreator implements Parcelable.Creator<UTBAIntentInfo> {
        private IntentInfoCreator() {
        }

        @Override // android.os.Parcelable.Creator
        public UTBAIntentInfo createFromParcel(Parcel parcel) {
            return new UTBAIntentInfo(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public UTBAIntentInfo[] newArray(int size) {
            return new UTBAIntentInfo[size];
        }
    }
}
