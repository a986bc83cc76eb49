apps = registryGetService("appmanagement")
-- app functions, called through sandbox:call in a coroutine: the installs wait for their answer
function install(done, url, version) done(apps:installApp(url, "f_remote", version)) end
function installFile(done, path) done(apps:installFile(path, "f_remote")) end
