/*
 * Initializes the SDK through Matrix.init for the current activity, with call and end status
 * events on Call_QHInitFunction around it.
 */
package com.qihoo.ane.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

/**
 * 
 * 初始化函数
 * 
 */
public class InitFunction implements FREFunction {
    public FREContext _context;

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        final FREContext ct = context;
        _context = context;
        try {
            ct.dispatchStatusEventAsync("Call_QHInitFunction", "call");
            Matrix.init(ct.getActivity());
            // The end event is sent only if Matrix.init returns without throwing.
            ct.dispatchStatusEventAsync("Call_QHInitFunction", "end");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
