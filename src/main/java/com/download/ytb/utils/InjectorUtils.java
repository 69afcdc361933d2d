package com.download.ytb.utils;

import android.content.Context;

import com.download.ytb.myfile.download.viewmodel.DownloadRepository;
import com.download.ytb.myfile.download.viewmodel.DownloadViewModelFactory;

/**
 * Hands the file screens the factory of their shared view model.
 */
public class InjectorUtils {

    public static DownloadViewModelFactory provideDownloadViewModelFactory(Context context) {
        return new DownloadViewModelFactory(DownloadRepository.getInstance());
    }
}
