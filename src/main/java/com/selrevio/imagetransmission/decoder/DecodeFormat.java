/*
 * Holds a name and a media type code set through its setters, plus width and height fields, and
 * prints all four in toString for logging.
 */
package com.selrevio.imagetransmission.decoder;

public class DecodeFormat
{
    private int width;
    private int height;
    private String name;
    private int mediaMime;

    public void setName(String name)
    {
        this.name = name;
    }

    public void setMediaMime(int mediaMime)
    {
        this.mediaMime = mediaMime;
    }

    @Override
    public String toString()
    {
        return "DecodeFormat{" +
                "mName='" + name + '\'' + "mMediaMime='" + mediaMime + '\'' +
                ", mWidth=" + width +
                ", mHeight=" + height +
                '}';
    }
}
