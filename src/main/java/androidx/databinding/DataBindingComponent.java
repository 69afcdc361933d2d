package androidx.databinding;

/**
 * The component interface that DataBindingUtil and ViewDataBinding take. The app declares no
 * binding adapters of its own, so it has no members.
 */
public interface DataBindingComponent {
}
