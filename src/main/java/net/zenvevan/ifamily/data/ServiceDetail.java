/*
 * Groups a user id, a service id and an array of ServiceLevelUsage entries, stored and returned as
 * given, in package-private fields.
 */
package net.zenvevan.ifamily.data;

public class ServiceDetail {

	int userId;
	int serviceId;
	ServiceLevelUsage[] levelUsages;

	public ServiceDetail(int userId, int serviceId, ServiceLevelUsage[] levelUsages) {
		this.userId = userId;
		this.serviceId = serviceId;
		this.levelUsages = levelUsages;
	}

	public int getUserId() {
		return userId;
	}

	public int getServiceId() {
		return serviceId;
	}

	public ServiceLevelUsage[] getLevelUsages() {
		return levelUsages;
	}
}
