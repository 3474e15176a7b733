/*
 * Immutable PriorityTask that returns the order, value and priority passed to its package-private
 * constructor, unchecked, so any of them may be null.
 */
package app.task;

/**
 * PriorityTask holding its order, value and priority as given.
 */
final class SimplePriorityTask<T> extends PriorityTask<T> {

    private final Integer order;
    private final T value;
    private final TaskPriority priority;

    SimplePriorityTask(Integer order, T value, TaskPriority priority) {
        this.order = order;
        this.value = value;
        this.priority = priority;
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    public Integer getOrder() {
        return order;
    }

    @Override
    public TaskPriority getPriority() {
        return priority;
    }
}
