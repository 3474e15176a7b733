/*
 * The two levels a PriorityTask carries, DEFAULT and HIGHEST.
 */
package app.task;

public enum TaskPriority {
    DEFAULT,
    HIGHEST
}
