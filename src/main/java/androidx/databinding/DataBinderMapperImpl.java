package androidx.databinding;

/**
 * The app-level mapper that DataBindingUtil loads by name: it joins the app's own mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.download.ytb.start.DataBinderMapperImpl());
    }
}
