package ru.ok.streamer.list;

import androidx.lifecycle.ViewModel;

/**
 * Keeps added disposables in one container, which onCleared processes when the model is discarded.
 */
public class DisposableViewModel extends ViewModel {
    protected c.c.b.a_2 disposables = new c.c.b.a_2();

    protected void addDisposable(c.c.b.b_2 disposable) {
        this.disposables.a(disposable);
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        disposables.c();
    }
}
