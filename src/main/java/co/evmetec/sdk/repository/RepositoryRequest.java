package co.evmetec.sdk.repository;

/**
 * A request handed to MockDataRepository.handleRequest, which ignores it.
 */
public class RepositoryRequest {
}
