/*
 * Lets a ViewModelProvider build the file screen's MyFileViewModel, handing every instance the one
 * repository passed to the constructor.
 */
package com.download.ytb.myfile.download.viewmodel;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/**
 * Builds the file screen's MyFileViewModel over the repository it was given.
 */
public class DownloadViewModelFactory implements ViewModelProvider.Factory {
    private final DownloadRepository repository;

    public DownloadViewModelFactory(DownloadRepository repository) {
        this.repository = repository;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // The requested class is never checked: each call returns a MyFileViewModel cast to T,
        // whatever modelClass asked for.
        return (T) new MyFileViewModel(repository);
    }
}
