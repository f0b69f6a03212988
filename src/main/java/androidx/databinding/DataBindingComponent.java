package androidx.databinding;

/** What the data-binding compiler would write: this app binds no adapters. */
public interface DataBindingComponent {
}
