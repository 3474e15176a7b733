package app.task;

/**
 * Value carried with an order and a priority; both factories pass null as the first
 * SimplePriorityTask argument.
 */
public abstract class PriorityTask<T> {

    // Create a task with default priority.
    public static <T> PriorityTask<T> ofDefault(T value) {
        return new SimplePriorityTask<>(null, value, TaskPriority.DEFAULT);
    }

    // Create a task with highest priority.
    public static <T> PriorityTask<T> ofHighest(T value) {
        return new SimplePriorityTask<>(null, value, TaskPriority.HIGHEST);
    }

    public abstract T getValue();

    public abstract Integer getOrder();

    public abstract TaskPriority getPriority();
}
