/*
 * Checks the task manager's lifecycle directly: a submitted task reports progress and completes
 * with a result and logs, an explicit failure is kept even when the task then throws, cancel
 * interrupts a running task, and clearing finished history makes an id report idle again. Tasks
 * run on another thread, so the tests poll the end time or use a latch rather than assuming order.
 */
package com.fenvanex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class AsyncTaskManagerTest {

    @Autowired
    private AsyncTaskManager taskManager;

    /**
     * Polls up to 100 times, 50 ms apart (about five seconds), until the end time is set, then
     * returns the record whether or not it ended.
     */
    private AsyncTaskManager.TaskRecord awaitEnd(String taskId) throws InterruptedException {
        for (int i = 0; i < 100 && taskManager.getTaskRecord(taskId).getEndTime() == 0; i++) {
            Thread.sleep(50);
        }
        return taskManager.getTaskRecord(taskId);
    }

    @Test
    void taskCompletesWithResultAndLogs() throws Exception {
        // An id that has never been submitted reports idle.
        assertEquals("idle", taskManager.getTaskStatus("t-ok"));
        taskManager.submitTask("t-ok", () -> {
            taskManager.updateTaskStatus("t-ok", "running", 50, "half", "step one");
            taskManager.completeTask("t-ok", "done", Map.of("outputPath", "/x"));
        });
        AsyncTaskManager.TaskRecord record = awaitEnd("t-ok");
        assertEquals("completed", record.getStatus());
        // Completion sets progress to 100 even though the last update reported 50.
        assertEquals(100, record.getProgress());
        assertEquals("/x", record.getResult().get("outputPath"));
        assertTrue(record.getLogs().contains("step one"));
        assertTrue(taskManager.getAllHistory().contains(record));
    }

    @Test
    void failedTaskThatRethrowsStaysFailedAndCancelStopsRunningTask() throws Exception {
        taskManager.submitTask("t-fail", () -> {
            taskManager.failTask("t-fail", "bad", null);
            throw new RuntimeException("rethrown");
        });
        AsyncTaskManager.TaskRecord failed = awaitEnd("t-fail");
        // The status and error come from failTask; the exception thrown afterwards replaces
        // neither.
        assertEquals("failed", failed.getStatus());
        assertEquals("bad", failed.getError());

        // The latch is counted down only when the sleeping task is interrupted, so it proves
        // cancel interrupts the running thread.
        CountDownLatch interrupted = new CountDownLatch(1);
        taskManager.submitTask("t-cancel", () -> {
            try {
                Thread.sleep(10_000);
            } catch (InterruptedException e) {
                interrupted.countDown();
            }
        });
        // Gives the task time to start sleeping before it is cancelled.
        Thread.sleep(200);
        taskManager.cancelTask("t-cancel");
        assertTrue(interrupted.await(5, TimeUnit.SECONDS));
        assertEquals("cancelled", taskManager.getTaskStatus("t-cancel"));

        // Once finished history is cleared, the failed task is treated like an unknown id again.
        taskManager.clearFinishedHistory();
        assertEquals("idle", taskManager.getTaskStatus("t-fail"));
    }
}
