/*
 * Runs a set of filters one after another, each rendering into its own RenderBuffer, and passes
 * each output texture to the next filter as input. Filters are keys of a HashMap, so
 * processAllFilter visits them in HashMap iteration order, which need not match the order of
 * addFilter calls. Adding the same filter again replaces its entry and releases the old buffer.
 * Disabled filters are skipped, and a buffer whose size differs from the last setWidthAndHeight
 * size is recreated before use.
 */
package com.google.android.exoplayer3.composite.render.effect;

import java.util.HashMap;
import java.util.Map;

public class EffectChain {

    private Map<BaseFilter, FilterBean> effectMap = new HashMap<>();
    /**
     * Target size that every buffer is checked against in processAllFilter; it stays 0 until
     * setWidthAndHeight is called.
     */
    private int mWidth;
    private int mHeight;

    public void setWidthAndHeight(int width, int height){
        mWidth = width;
        mHeight = height;
        for(FilterBean filterBean : effectMap.values()){
            if(filterBean.filter != null){
                filterBean.filter.setWidthAndHeight(width, height);
            }
        }
    }

    /**
     * Always returns 0. The new buffer takes the given size, and processAllFilter replaces it when
     * that size differs from mWidth/mHeight.
     */
    public int addFilter(BaseFilter baseFilter, int width, int height){
        RenderBuffer renderBuffer = new RenderBuffer(width, height);

        FilterBean filterBean = new FilterBean();

        if(baseFilter != null){
            baseFilter.setWidthAndHeight(width, height);
        }

        filterBean.filter = baseFilter;
        filterBean.renderBuffer = renderBuffer;
        // Re-adding the same filter object returns its old entry, whose buffer is released here;
        // the filter itself stays alive because it is the same object.
        FilterBean oldBean = effectMap.put(baseFilter, filterBean);
        if(oldBean != null && oldBean.renderBuffer != null){
            oldBean.renderBuffer.release();
        }
        return 0;
    }

    public int removeFilter(BaseFilter baseFilter){
        FilterBean filterBean = effectMap.get(baseFilter);
        if(filterBean != null){
            filterBean.renderBuffer.release();
            filterBean.filter.release();
            effectMap.remove(baseFilter);
        }
        return 0;
    }

    public int clearAllFilter(){
        for(FilterBean filterBean : effectMap.values()){
            filterBean.renderBuffer.release();
            filterBean.filter.release();
        }
        effectMap.clear();
        return 0;
    }

    public void setEffectsEnable(boolean enable){
        for(FilterBean filterBean : effectMap.values()){
            filterBean.filter.setEnable(enable);
        }
    }

    public void setEffectAnimationRatio(float p){
        for(FilterBean filterBean : effectMap.values()){
            filterBean.filter.setAnimationRatio(p);
        }
    }

    public int getEffectLength(){
        return effectMap.size();
    }

    /**
     * Returns srcTexId unchanged when no filter is enabled. With two enabled filters visited as A
     * then B, A draws srcTexId into A's buffer, B draws A's texture into B's buffer, and B's
     * texture is returned.
     */
    public int processAllFilter(int srcTexId){

        int txId = srcTexId;
        for(FilterBean filterBean : effectMap.values()){
            if(filterBean.filter != null && filterBean.filter.isEnable()){

                if(filterBean.renderBuffer.getWidth() != mWidth || filterBean.renderBuffer.getHeight() != mHeight){
                    filterBean.renderBuffer.release();
                    filterBean.renderBuffer = new RenderBuffer(mWidth, mHeight);
                }

                // The draw runs between bind and unbind so its output lands in this buffer's
                // texture, which becomes the next filter's input.
                filterBean.renderBuffer.bind();
                filterBean.filter.draw(txId);
                filterBean.renderBuffer.unbind();

                txId = filterBean.renderBuffer.getTexId();
            }

        }

        return txId;
    }

    class FilterBean {
        RenderBuffer renderBuffer;
        BaseFilter filter;
    }
}
