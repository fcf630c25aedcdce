/*
 * Defines each tutorial as fixed paged content: the message types it belongs to, optional
 * feature-list title and thumbnail resources, the page count, how page media is supplied, and
 * arrays of drawable and string resource ids with one entry per page.
 */
package com.velnenor.photopro.view.tutorial

import com.velnenor.photopro.R
import com.velnenor.photopro.setting.MessageType

enum class TutorialType (
    val messageTypes: ArrayList<MessageType> = arrayListOf(),
    val featureListTitleId: Int = 0,
    val featureListThumbnailId: Int = 0,
    val pageNum: Int,
    val mediaContentsResourceType: PagingTutorialContentView.MediaContentsResourceType,
    val contentsImageIdList: IntArray,
    val contentsTitleIdList: IntArray,
    val contentsDescriptionIdList: IntArray
) {
    /**
     * Two pages, both using image media; the feature-list title and thumbnail ids are left at
     * their default of 0.
     */
    PHOTO_PRO_WIZARD(arrayListOf(MessageType.NO_MESSAGE),
                 pageNum = 2,
                 mediaContentsResourceType = PagingTutorialContentView.MediaContentsResourceType.IMAGE,
                 contentsImageIdList = intArrayOf(
                     R.drawable.photopro_tutorial_introduction_icn,
                     R.drawable.photopro_tutorial_howto_icn
                 ),
                 contentsTitleIdList = intArrayOf(
                     R.string.photopro_strings_tutorial_page1_title_txt,
                     R.string.photopro_strings_tutorial_page2_title_txt
                 ),
                 contentsDescriptionIdList = intArrayOf(
                     R.string.photopro_strings_tutorial_page1_description_txt,
                     R.string.photopro_strings_tutorial_page2_description_txt
             ))
}
