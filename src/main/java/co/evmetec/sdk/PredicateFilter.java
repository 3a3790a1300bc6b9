/*
 * Returns a new list of the items the predicate accepts, in their original order, and leaves the
 * input list unchanged. A null list throws.
 */
package co.evmetec.sdk;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.Predicate;

public class PredicateFilter<T> {

    private final Predicate<T> predicate;

    public PredicateFilter(Predicate<T> predicate) {
        this.predicate = predicate;
    }

    public List<T> filter(List<T> collection) {
        List<T> result = new ArrayList<>();
        for(T item : collection) {
            if (predicate.evaluate(item))
                result.add(item);
        }
        return result;
    }

}
