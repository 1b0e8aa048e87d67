package unnamed;

import java.util.Vector;

// Receives the replies to download requests (kind 56, listener 3 of HttpCommunicator) and writes
// them into the active DownloadTask; asks for the next range or starts the next task when one ends.
public final class DownloadHandler implements ItemVisitor {

    private DownloadScreen screen;

    // The total of the current request has been read
    private boolean started;

    public DownloadHandler(DownloadScreen screen) {
        this.screen = screen;
    }

    public final void reset() {
        this.started = false;
    }

    // Only the request of the task being downloaded counts (a paused task's request is closed)
    private DownloadTask taskOf(HttpRequest request) {
        DownloadTask task = this.screen.activeTask;
        if (request != this.screen.currentRequest || task == null || task.status != 1) {
            return null;
        }
        return task;
    }

    public final void handleItem(HttpRequest request) {
        DownloadTask task = taskOf(request);
        if (task == null) {
            return;
        }
        readTotal(task, request);
        request.nextChunk();
        byte[] data = request.getRawBody();
        if (data != null && data.length > 0) {
            task.write(data);
        }
        if (task.status == 4) {
            task.closeStreams();
            this.screen.startNextDownload();
        } else if (request.isComplete()) {
            if (task.total <= 0 || task.downloaded >= task.total) {
                task.status = 3;
                task.closeStreams();
                this.screen.startNextDownload();
            } else if (task.resumable && task.total > 307200) {
                this.screen.startDownload(task);
            } else {
                task.status = 4;
                task.closeStreams();
                this.screen.startNextDownload();
            }
        }
        this.screen.onStart();
    }

    public final void handleItems(int code, HttpRequest request, Vector items) {
        DownloadTask task = taskOf(request);
        if (task == null) {
            return;
        }
        if (code == 5000) {
            readTotal(task, request);
        } else if (code == 6009) {
            // The server ignores Range: start the file again as a whole
            task.closeStreams();
            FileUtil.deleteFile(task.fileName, task.baseDir);
            task.resumable = false;
            task.downloaded = 0;
            task.flags = 0;
            task.status = 0;
            this.screen.startNextDownload();
        }
        this.screen.onStart();
    }

    public final void handleValue(int code, HttpRequest request, String value) {
        DownloadTask task = taskOf(request);
        if (task == null) {
            return;
        }
        task.status = 4;
        task.closeStreams();
        this.screen.startNextDownload();
        this.screen.onStart();
    }

    public final void handleList(HttpRequest request, Vector items) {
    }

    // The size, when the task does not know it yet: "Content-Range: bytes a-b/total", else Content-Length
    private void readTotal(DownloadTask task, HttpRequest request) {
        if (this.started) {
            return;
        }
        this.started = true;
        if (task.total > 0) {
            return;
        }
        try {
            String range = request.getHeader("Content-Range");
            String length = request.getHeader("Content-Length");
            if (range != null && range.indexOf('/') > 0) {
                task.total = Integer.parseInt(range.substring(range.indexOf('/') + 1).trim());
            } else if (length != null && length.length() > 0) {
                task.total = task.downloaded + Integer.parseInt(length.trim());
            }
        } catch (NumberFormatException e) {
        }
    }
}
