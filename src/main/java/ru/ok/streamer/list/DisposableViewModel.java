/*
 * ViewModel that collects Rx subscriptions in one CompositeDisposable and disposes all of them
 * when the ViewModel is cleared, so no subscription outlives it.
 */
package ru.ok.streamer.list;

import androidx.lifecycle.ViewModel;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class DisposableViewModel extends ViewModel {
    protected CompositeDisposable disposables = new CompositeDisposable();

    protected void addDisposable(Disposable disposable) {
        this.disposables.add(disposable);
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        disposables.clear();
    }
}
