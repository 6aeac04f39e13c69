package com.quademex.utility;

import java.util.List;

/**
 * One entry of the asynchronous output queue: the byte arrays to print and their output ID.
 */
public class AsyncOutputDataStruct {
    private List m_asyncOutputByteList;
    private int  m_outputID;

    public AsyncOutputDataStruct(List asyncOutputByteList, int outputID) {
        m_asyncOutputByteList = asyncOutputByteList;
        m_outputID = outputID;
    }

    public List getAsyncOutputByteList() {
        return m_asyncOutputByteList;
    }

    public int getOutputID() {
        return m_outputID;
    }
}
