package com.velnenor.photopro.view.messagedialog;

import java.io.Serializable;

/**
 * A request to show one message dialog.
 */
public class MessageDialogRequest implements Serializable {
    public DialogId mDialogId = DialogId.DLG_INVALID;
    public String mMessageList;
    public Object[] mOptions;
}
