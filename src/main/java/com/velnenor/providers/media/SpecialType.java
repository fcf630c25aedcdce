package com.velnenor.providers.media;

/**
 * You can set successor SpecialType. In that case, create same schema image annotate.
 */
public enum SpecialType {

    /**
     * Ids are explicit and do not depend on ordinal(), so adding or reordering constants keeps
     * existing ids.
     */
    HDR(1),
    CINEMA_PRO(2);

    private final int mSpecialTypeId;

    SpecialType(int typeId){
        mSpecialTypeId = typeId;
    }

    public int getSpecialTypeId() {
        return mSpecialTypeId;
    }
}
