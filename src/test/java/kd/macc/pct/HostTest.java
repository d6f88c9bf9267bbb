/*
 * Gives each test its own host started from fixture files. Subclasses must call startHost before
 * touching host.
 */
package kd.macc.pct;

import org.junit.jupiter.api.AfterEach;

import kd.bos.host.Host;

/**
 * 测试基类：每个测试在新启动的宿主上运行，当前用户为基础资料中的用户10、组织100001
 */
public abstract class HostTest {

    protected Host host;

    /**
     * 启动宿主并依次加载测试数据
     */
    protected void startHost(String... fixtures) {
        host = Host.start(fixtures);
        host.setCurrentUser(10L);
        host.setCurrentOrg(100001L);
    }

    @AfterEach
    void stopHost() {
        // Runs after every test; if startHost was never called, host is null and this throws.
        host.close();
    }
}
