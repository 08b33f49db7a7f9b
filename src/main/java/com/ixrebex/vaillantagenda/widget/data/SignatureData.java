/*
 * Holds a drawn signature as an ordered list of points, where a null entry ends one stroke and
 * starts the next. fromString and toString convert between that list and a text form that splits
 * strokes with '|', points with ';' and coordinates with ','. The Parcelable members carry the
 * same list as an array of Point objects.
 */
package com.ixrebex.vaillantagenda.widget.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SignatureData implements Parcelable {
    /**
     * Null entries are stroke separators, so code walking this list must check for null before
     * reading x or y.
     */
    public List<Point> points = new ArrayList<>();

    public SignatureData() {

    }

    private SignatureData(Parcel in) {
        // Reads back the array that writeToParcel writes, and casts each element back to Point.
        Parcelable[] parcpts = in.readParcelableArray(Point.class.getClassLoader());
        Point[] pts = new Point[parcpts.length];
        for (int i=0; i<parcpts.length; ++i)
            pts[i] = (Point)parcpts[i];

        points.addAll(Arrays.asList(pts));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

        Point[] pointArray = new Point[points.size()];
        pointArray = points.toArray(pointArray);
        parcel.writeParcelableArray(pointArray, 0);
    }

    public static final Parcelable.Creator<SignatureData> CREATOR
            = new Parcelable.Creator<SignatureData>() {
        public SignatureData createFromParcel(Parcel in) {
            return new SignatureData(in);
        }

        public SignatureData[] newArray(int size) {
            return new SignatureData[size];
        }
    };

    public static class Point implements Parcelable {

        public static final Parcelable.Creator<Point> CREATOR
                = new Parcelable.Creator<Point>() {
            public Point createFromParcel(Parcel in) {
                return new Point(in);
            }

            public Point[] newArray(int size) {
                return new Point[size];
            }
        };

        public float x;
        public float y;

        public Point() {

        }

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }

        /**
         * Reads x and then y, the same order writeToParcel writes them; swapping either side would
         * transpose the coordinates.
         */
        private Point(Parcel in) {
            x = in.readFloat();
            y = in.readFloat();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeFloat(x);
            parcel.writeFloat(y);
        }
    }

    public static SignatureData fromString(String s) {
        SignatureData result = new SignatureData();

        if(s!=null && s.length() !=0) {
            String[] lines = s.split("\\|");
            for(String line: lines) {
                // Every parsed line adds at least one point, so after the first line the list is
                // never empty and a null separator comes before each later stroke.
                if(result.points.size() > 0) // for all lines after the first
                    result.points.add(null); // add an invalid point to separate the lines

                String[] points = line.split(";");
                for(String sPXY: points) {
                    String[] sXY = sPXY.split(",");

                    Point p = new Point();
                    // A missing or unparsable coordinate is ignored and stays 0, so the segment
                    // "5" gives (5,0) and an empty segment gives (0,0).
                    try {
                        p.x = Float.parseFloat(sXY[0]);
                    } catch(Exception e) {}
                    try {
                        p.y = Float.parseFloat(sXY[1]);
                    } catch(Exception e) {}

                    result.points.add(p);
                }
            }
        }

        return result;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();

        // Example: points (1,2),(3,4),null,(5,6) become "1.0,2.0;3.0,4.0|5.0,6.0", which
        // fromString parses back to the same list.
        boolean first = true;
        for(Point p: points){
            if(p == null) { // invalid point
                sb.append('|');
                first = true;
            } else {
                if(!first)
                    sb.append(';');

                sb.append(p.x).append(',').append(p.y);
                first = false;
            }
        }

        return sb.toString();
    }
}
