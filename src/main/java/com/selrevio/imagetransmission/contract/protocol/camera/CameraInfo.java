/*
 * Holds the description of one camera: an index, a name, and a table of CameraSettings keyed by an
 * int index, plus nested holders for undistortion data whose toString methods print their arrays.
 * Setters store values exactly as given, with no validation.
 */
package com.selrevio.imagetransmission.contract.protocol.camera;

import android.util.SparseArray;

import java.util.Arrays;

public class CameraInfo {
    private int index;
    private String name;

    /**
     * SparseArray maps int keys to values without boxing. The field is final, so the same table
     * lasts for the life of the object, and putSettings with a key already present replaces the
     * earlier entry.
     */
    private final SparseArray<CameraSettings> settingsByIndex = new SparseArray<>();

    public void setName(String name) {
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void putSettings(int index, CameraSettings settings) {
        settingsByIndex.put(index, settings);
    }

    public static class CameraSettings {
        /**
         * Type starts at 1 and label at empty text, so a settings object that never gets setType
         * or setLabel still carries these values; every other field starts at zero.
         */
        private int type = 1;
        private int value;
        private String label = "";
        private int bitrate;
        private int frameRate;
        private int gain;
        private int offset;


        public void setType(int type) {
            this.type = type;
        }

        public void setValue(int value) {
            this.value = value;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public void setBitrate(int bitrate) {
            this.bitrate = bitrate;
        }

        public void setFrameRate(int frameRate) {
            this.frameRate = frameRate;
        }

        public void setGain(int gain) {
            this.gain = gain;
        }

        public void setOffset(int offset) {
            this.offset = offset;
        }
    }

    /**
     * Groups undistortion parameters under a single named slot, a2Mini, which stays null until
     * setA2Mini is called.
     */
    public static class CameraUnDistortParameters {
        private Parameter a2Mini;

        public Parameter getA2Mini() {
            return a2Mini;
        }

        public void setA2Mini(Parameter a2Mini) {
            this.a2Mini = a2Mini;
        }

        public static class Parameter {
            /**
             * Both arrays keep the same references passed to the setters, so a caller that changes
             * its array afterwards changes what this object holds.
             */
            private double[] cameraMatrix;
            private double[] distortCoefficients;

            public double[] getCameraMatrix() {
                return cameraMatrix;
            }

            public void setCameraMatrix(double[] cameraMatrix) {
                this.cameraMatrix = cameraMatrix;
            }

            public double[] getDistortCoefficients() {
                return distortCoefficients;
            }

            public void setDistortCoefficients(double[] distortCoefficients) {
                this.distortCoefficients = distortCoefficients;
            }

            @Override
            public String toString() {
                // Arrays.toString prints the elements in brackets, or "null" for a null array, so
                // this works even before the setters are called.
                return "Parameter{" +
                        "cameraMatrix=" + Arrays.toString(cameraMatrix) +
                        ", distortCoefficients=" + Arrays.toString(distortCoefficients) +
                        '}';
            }
        }

        @Override
        public String toString() {
            return "CameraUnDistortParameters{" +
                    "a2Mini=" + a2Mini +
                    '}';
        }
    }
}
