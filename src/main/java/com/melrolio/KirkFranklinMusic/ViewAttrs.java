package com.melrolio.KirkFranklinMusic;

public class ViewAttrs {

    public static class Styleable {

        /** drivenBy, heightRatio, parentId, widthRatio: the indices AspectRatioImageView reads. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

    }

}
