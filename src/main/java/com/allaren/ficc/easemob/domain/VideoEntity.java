/*
 * Plain holder for a video's title, size, ID, duration and file path.
 */
package com.allaren.ficc.easemob.domain;

public class VideoEntity {
    public String title ;
    public int size ;
    public int ID ;
    public int duration ;
    public String filePath ;
}
